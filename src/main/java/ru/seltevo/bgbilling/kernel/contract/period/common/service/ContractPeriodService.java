/*
 * Web service contract for searching, reading, saving and deleting contract billing periods,
 * implemented on the server by ContractPeriodServiceImpl.
 */
package ru.seltevo.bgbilling.kernel.contract.period.common.service;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.period.common.bean.ContractPeriod;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

/**
 * Расчётные периоды договора.
 */
@WebService
public interface ContractPeriodService
{
    /**
     * The sort keys and page go into the returned SearchResult together with the periods found for
     * the given contract.
     */
    SearchResult<ContractPeriod> contractPeriodSearch( @WebParam(name = "contractId") int contractId, @WebParam(name = "sort") String[] sort,
                                                       @WebParam(name = "page") Page page )
        throws BGException;

    /**
     * Looks up one period by its own id, not by contract id.
     */
    ContractPeriod contractPeriodGet( @WebParam(name = "id") int id )
        throws BGException;

    /**
     * Сохраняет период; при generateCloseEvent ставит задание на публикацию события закрытия
     * периода к его окончанию.
     */
    void contractPeriodUpdate( @WebParam(name = "contractPeriod") ContractPeriod contractPeriod )
        throws BGException;

    /**
     * Removes a period by its own id, not by contract id.
     */
    void contractPeriodDelete( @WebParam(name = "id") int id )
        throws BGException;
}
