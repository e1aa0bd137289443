/*
 * Web service for contract statuses. It covers the status dictionary, status history and the
 * status on a date for a whole contract or one of its objects, and scheduled changes kept as
 * BGFutureTask entries. It also offers status change for one contract or an array of them, a
 * multi-criteria monitoring search, paged status logs and a balance dump trigger. Statuses are
 * exchanged as ContractStatus beans; the dictionary entries are Status.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.service;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.bean.emuns.BGEntityType;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractStatusChangeParameters;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.ContractStatus;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.ContractStatusLog;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.MonitorStatusResult;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.Status;
import ru.seltevo.bgbilling.kernel.task.common.bean.BGFutureTask;
import ru.seltevo.bgbilling.kernel.task.common.bean.enums.BGFutureTaskStatus;
import ru.seltevo.common.model.MapHolder;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

@WebService
public interface ContractStatusService
{
    /**
     * Takes no filter; getStatusList below offers the same result type with an onlyManual flag.
     */
    List<Status> statusList()
        throws BGException;

    /**
     * Tasks are found by a general BGEntityType and entity id plus a task status, while cancelling
     * needs the contract id and the task id.
     */
    List<BGFutureTask> statusFutureTasks( @WebParam(name = "entityType") BGEntityType entityType, @WebParam(name = "entityId") int entityId, @WebParam(name = "status") BGFutureTaskStatus status )
        throws BGException;

    void statusFutureTaskCancel( @WebParam(name = "contractId") int contractId, @WebParam(name = "id") int id )
        throws BGException;

    /**
     * Each status query has two forms: one for the whole contract, and one that adds an objectId
     * for a single object of it. Both are evaluated against a Date.
     */
    List<ContractStatus> contractStatusList( @WebParam(name = "contractId") int contractId, @WebParam(name = "date") Date date )
        throws BGException;

    ContractStatus contractStatusOnDate( @WebParam(name = "contractId") int contractId, @WebParam(name = "date") Date date )
        throws BGException;

    /**
     * Returns a dedicated ContractStatusChangeParameters bean for the contract, read separately
     * from the status lists.
     */
    ContractStatusChangeParameters contractStatusChangeParametersGet( @WebParam(name = "contractId") int contractId )
        throws BGException;

    List<ContractStatus> contractObjectStatusList( @WebParam(name = "contractId") int contractId, @WebParam(name = "objectId") int objectId, @WebParam(name = "date") Date date )
        throws BGException;

    ContractStatus contractObjectStatusOnDate( @WebParam(name = "contractId") int contractId, @WebParam(name = "objectId") int objectId, @WebParam(name = "date") Date date )
        throws BGException;

    /**
     * Takes no arguments and returns nothing, so any outcome shows only through other calls or a
     * BGException.
     */
    void createBalanceDump()
        throws BGException;

    /**
     * Monitoring search with 18 arguments. The saldo bounds arrive as Strings, saldoAcconuntsMore
     * as a BigDecimal and serviceMaxVal as a float. label, notLabel and serviceAccountMaxServices
     * are sets of ids, and the paged result comes back through page.
     */
    SearchResult<MonitorStatusResult> contractSearch( @WebParam(name = "mode") int mode, @WebParam(name = "statusPeriod") int statusPeriod, @WebParam(name = "statusPeriodUnit") String statusPeriodUnit, @WebParam(name = "label") Set<Integer> label, @WebParam(name = "notLabel") Set<Integer> notLabel, @WebParam(name = "status") String status, @WebParam(name = "saldoFrom") String saldoFrom, @WebParam(name = "saldoTo") String saldoTo, @WebParam(name = "sort") String sort, @WebParam(name = "subContract") boolean subContract, @WebParam(name = "page") Page page, @WebParam(name = "saldoAccountMonths") int saldoAccountMonths, @WebParam(name = "saldoAcconuntsMore") BigDecimal saldoAcconuntsMore, @WebParam(name = "serviceAccountMaxServices") Set<Integer> serviceAccountMaxServices, @WebParam(name = "serviceMaxVal") float serviceMaxVal, @WebParam(name = "balanceLimit") boolean balanceLimit, @WebParam(name = "balancePrevLimit") boolean balancePrevLimit, @WebParam(name = "saldoShowMode") int saldoShowMode )
        throws BGException;

    List<Status> getStatusList( @WebParam(name = "onlyManual") boolean onlyManual )
        throws BGException;

    /**
     * Both change forms take confirmChecked and return a MapHolder of string pairs. The single
     * form takes a whole ContractStatus and a customer flag.
     */
    MapHolder<String, String> contractStatusChange( @WebParam(name = "contractId") int contractId, @WebParam(name = "contractStatus") ContractStatus contractStatus, @WebParam(name = "customer") boolean customer, @WebParam(name = "confirmChecked") boolean confirmChecked )
        throws BGException;

    /**
     * The batch form takes an int array of contract ids and spells out the status fields: object,
     * status, period and comment.
     */
    MapHolder<String, String> changeContractStatus( @WebParam(name = "contractIds") int[] contractIds, @WebParam(name = "objectId") int objectId, @WebParam(name = "statusId") int statusId, @WebParam(name = "dateFrom") Date dateFrom, @WebParam(name = "dateTo") Date dateTo, @WebParam(name = "comment") String comment, @WebParam(name = "confirmChecked") boolean confirmChecked )
        throws BGException;

    /**
     * The log and status searches are both paged and keyed by contract id and object id.
     */
    SearchResult<ContractStatusLog> contractStatusLogSearch( @WebParam(name = "contractId") int contractId, @WebParam(name = "objectId") int objectId, @WebParam(name = "page") Page page )
        throws BGException;

    SearchResult<ContractStatus> contractStatusSearch( @WebParam(name = "contractId") int contractId, @WebParam(name = "objectId") int objectId, @WebParam(name = "page") Page page )
        throws BGException;
}
