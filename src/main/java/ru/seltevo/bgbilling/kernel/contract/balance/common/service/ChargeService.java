/*
 * Web service contract for contract charges and paybacks: save, delete, get and list charges, list
 * paybacks, and read charge types as a single item, a flat list or a tree. Every method declares
 * BGException. The @WebParam names fix the parameter names that SOAP clients see, so renaming a
 * Java parameter alone does not change the wire format.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.common.service;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;

import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Charge;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ChargeType;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.PaymentTypeItem;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.SearchResult;

/**
 * Расходы и возвраты договоров.
 */
@WebService
public interface ChargeService
{
    /**
     * Сохраняет расход, возвращает его код.
     */
    int chargeUpdate( @WebParam(name = "charge") Charge charge )
        throws BGException;

    /**
     * Takes the contract id alongside the charge id, so a caller deleting a charge has to know
     * which contract it belongs to.
     */
    void chargeDelete( @WebParam(name = "contractId") int contractId, @WebParam(name = "id") int id )
        throws BGException;

    Charge chargeGet( @WebParam(name = "id") int id )
        throws BGException;

    /**
     * Returns a SearchResult of Charge rows for the contract, filtered by chargeTypeId and period,
     * with members passed through as given.
     */
    SearchResult<Charge> chargeList( @WebParam(name = "contractId") int contractId, @WebParam(name = "chargeTypeId") int chargeTypeId,
                                     @WebParam(name = "period") Period period, @WebParam(name = "members") int members )
        throws BGException;

    /**
     * Same shape as chargeList, but it lists paybacks and filters them by paybackTypeId.
     */
    SearchResult<Charge> paybackList( @WebParam(name = "contractId") int contractId, @WebParam(name = "paybackTypeId") int paybackTypeId,
                                      @WebParam(name = "period") Period period, @WebParam(name = "members") int members )
        throws BGException;

    /**
     * Fetches one type by id, whereas chargeTypeList returns the whole directory at once.
     */
    ChargeType chargeTypeGet( @WebParam(name = "id") int id )
        throws BGException;

    /**
     * Справочник типов расходов (с группами и типами возврата).
     */
    List<ChargeType> chargeTypeList()
        throws BGException;

    /**
     * The result is the root PaymentTypeItem of the type tree; flag, isPayback and emptyRootNeed
     * are sent to the server under those names.
     */
    PaymentTypeItem chargeTypeTree( @WebParam(name = "flag") int flag, @WebParam(name = "isPayback") boolean isPayback,
                                    @WebParam(name = "emptyRootNeed") boolean emptyRootNeed )
        throws BGException;
}
