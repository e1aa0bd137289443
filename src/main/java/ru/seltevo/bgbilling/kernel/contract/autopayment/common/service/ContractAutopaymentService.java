/*
 * SOAP contract for contract autopayment. It covers searching autopayment history, switching
 * autopayment on and off, listing and checking the modes a contract may use, and charging an
 * amount. The @WebParam names are the element names that clients send, so renaming one breaks
 * existing callers.
 */
package ru.seltevo.bgbilling.kernel.contract.autopayment.common.service;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;

import java.math.BigDecimal;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.autopayment.common.bean.Autopayment;
import ru.seltevo.bgbilling.kernel.contract.autopayment.common.bean.ContractAutopayment;
import ru.seltevo.bgbilling.kernel.contract.autopayment.common.bean.ContractAutopaymentMode;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.SearchResult;

@WebService
public interface ContractAutopaymentService
{
    /**
     * Both searches take a period, sort keys and a page, and return one page of rows in a
     * SearchResult.
     */
    SearchResult<ContractAutopayment> searchContractAutopayment( @WebParam(name = "contractId") int contractId, @WebParam(name = "period") Period period, @WebParam(name = "sort") String[] sort, @WebParam(name = "page") Page page )
        throws BGException;

    boolean isEnabled( @WebParam(name = "contractId") int contractId )
        throws BGException;

    boolean setEnabled( @WebParam(name = "contractId") int contractId, @WebParam(name = "enabled") boolean enabled )
        throws BGException;

    List<ContractAutopaymentMode> contractAutopaymentModeList( @WebParam(name = "contractId") int contractId )
        throws BGException;

    /**
     * Accepts the abstract mode type; this works because ContractAutopaymentMode lists its
     * subclasses for XML binding.
     */
    void contractAutopaymentModeCheck( @WebParam(name = "contractId") int contractId, @WebParam(name = "autopaymentMode") ContractAutopaymentMode autopaymentMode )
        throws BGException;

    SearchResult<Autopayment> autopaymentSearch( @WebParam(name = "contractId") int contractId, @WebParam(name = "period") Period period, @WebParam(name = "sort") String[] sort, @WebParam(name = "page") Page page )
        throws BGException;

    void autopaymentInvoke( @WebParam(name = "contractId") int contractId, @WebParam(name = "amount") BigDecimal amount )
        throws BGException;
}
