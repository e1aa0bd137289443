/*
 * Declares the web-service operations on a contract's limit. They cover paged searches of the
 * change journal, the queued changes, the panel log and the mode journal, and permanent, temporary
 * and group changes of the limit. They also cover lowering by the subscriber, reading the limit
 * and its settings, cancelling queued changes and setting the management mode. Paged searches take
 * a Page and a sort array and answer with a SearchResult, and every operation reports failure as
 * BGException.
 */
package ru.seltevo.bgbilling.kernel.contract.limit.common.service;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;
import jakarta.xml.ws.Holder;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.limit.common.bean.ContractLimitAvto;
import ru.seltevo.bgbilling.kernel.contract.limit.common.bean.ContractLimitLog;
import ru.seltevo.bgbilling.kernel.contract.limit.common.bean.ContractLimitMovement;
import ru.seltevo.bgbilling.kernel.contract.limit.common.bean.ContractLimitParameters;
import ru.seltevo.bgbilling.kernel.contract.limit.common.bean.ContractSubPanelLog;
import ru.seltevo.bgbilling.kernel.contract.limit.common.bean.ContractSubPanelManage;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.SearchResult;

@WebService
public interface ContractLimitService
{
    /**
     * Argument order here is contractId, period, sort, page, while searchContractLimitLog takes
     * contractId, page, period, sort; keep each in its own order when calling.
     */
    SearchResult<ContractLimitLog> searchContractLimitLogList( @WebParam(name = "contractId") int contractId, @WebParam(name = "period") Period period, @WebParam(name = "sort") String[] sort, @WebParam(name = "page") Page page )
        throws BGException;

    /**
     * LimitManager.searchContractLimitAvto, given a status string of this kind, filters on "on",
     * "off" and "cancel" and returns every status for anything else, null included.
     */
    SearchResult<ContractLimitAvto> searchContractLimitAvtoList( @WebParam(name = "contractId") int contractId, @WebParam(name = "status") String status, @WebParam(name = "sort") String[] sort, @WebParam(name = "page") Page page )
        throws BGException;

    /**
     * Contract ids arrive as one String, and period here is an int rather than the Period type the
     * searches take.
     */
    void updateContractLimitPeriodGroupOperation( @WebParam(name = "contractIds") String contractIds, @WebParam(name = "limit") BigDecimal limit, @WebParam(name = "period") int period )
        throws BGException;

    void updateContractLimitPeriod( @WebParam(name = "contractId") int contractId, @WebParam(name = "limit") BigDecimal limit, @WebParam(name = "period") int period, @WebParam(name = "comment") String comment )
        throws BGException;

    void contractLimitMove( @WebParam(name = "contractId") int contractId, @WebParam(name = "amount") BigDecimal amount, @WebParam(name = "days") int days )
        throws BGException;

    List<ContractLimitMovement> contractLimitMovementList( @WebParam(name = "contractId") int contractId, @WebParam(name = "dateFrom") Date dateFrom, @WebParam(name = "dateTo") Date dateTo )
        throws BGException;

    ContractLimitParameters contractLimitParametersGet( @WebParam(name = "contractId") int contractId )
        throws BGException;

    BigDecimal contractLimitGet( @WebParam(name = "contractId") int contractId )
        throws BGException;

    void cancelLimitChangeTask( @WebParam(name = "contractId") int contractId, @WebParam(name = "taskIds") List<Integer> taskIds )
        throws BGException;

    void updateContractLimit( @WebParam(name = "contractId") int contractId, @WebParam(name = "limit") BigDecimal limit, @WebParam(name = "comment") String comment )
        throws BGException;

    /**
     * amount is a JAX-WS Holder, an in-out parameter: the value the implementation puts into
     * amount.value is sent back to the caller along with the boolean result.
     */
    boolean checkContractLimitUpdate( @WebParam(name = "contractId") int contractId, @WebParam(name = "amount") Holder<Integer> amount )
        throws BGException;

    BigDecimal getCurrentContractLimit( @WebParam(name = "contractId") int contractId )
        throws BGException;

    SearchResult<ContractSubPanelLog> searchContractLimitLog( @WebParam(name = "contractId") int contractId, @WebParam(name = "page") Page page, @WebParam(name = "period") Period period, @WebParam(name = "sort") String[] sort )
        throws BGException;

    SearchResult<ContractSubPanelManage> searchContractLimitManage( @WebParam(name = "contractId") int contractId, @WebParam(name = "page") Page page, @WebParam(name = "sort") String[] sort )
        throws BGException;

    /**
     * mode is a bare int; LimitManager.getLimitMode reads 0 for a contract that has no mode row.
     */
    void setContractLimitMode( @WebParam(name = "contractId") int contractId, @WebParam(name = "mode") int mode )
        throws BGException;
}
