/*
 * Declares the web-service operations for contract payments: saving a payment (optionally split
 * across several contracts), deleting it, fetching one, listing them over a period, and reading
 * payment types as a flat list or as a tree. Each operation is exposed through JAX-WS, so the
 * @WebParam names form the wire contract that clients bind to, and renaming one breaks existing
 * callers even if the Java signature still compiles. Every operation reports failures as
 * BGException.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.common.service;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;

import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Payment;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.PaymentType;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.PaymentTypeItem;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.SearchResult;

/**
 * Платежи договоров.
 */
@WebService
public interface PaymentService
{
    /**
     * Сохраняет платёж; новый платёж с распределением ("договор:сумма,...") создаётся по платежу на
     * каждый договор распределения. Возвращает коды сохранённых платежей.
     */
    List<Integer> paymentUpdate( @WebParam(name = "payment") Payment payment, @WebParam(name = "distribution") String distribution )
        throws BGException;

    /**
     * Deletion needs the contract code as well as the payment code; a payment is not addressed by
     * its own code alone here.
     */
    void paymentDelete( @WebParam(name = "contractId") int contractId, @WebParam(name = "id") int id )
        throws BGException;

    Payment paymentGet( @WebParam(name = "id") int id )
        throws BGException;

    /**
     * members: 1 - договор, 2 - договор и субдоговоры, 3 - субдоговоры.
     */
    SearchResult<Payment> paymentList( @WebParam(name = "contractId") int contractId, @WebParam(name = "period") Period period,
                                       @WebParam(name = "members") int members )
        throws BGException;

    PaymentType paymentTypeGet( @WebParam(name = "id") int id )
        throws BGException;

    /**
     * Справочник типов платежей (с группами).
     */
    List<PaymentType> paymentTypeList()
        throws BGException;

    /**
     * Returns one root item of the payment-type tree, shaped by flag and emptyRootNeed.
     */
    PaymentTypeItem paymentTypeTree( @WebParam(name = "flag") int flag, @WebParam(name = "emptyRootNeed") boolean emptyRootNeed )
        throws BGException;
}
