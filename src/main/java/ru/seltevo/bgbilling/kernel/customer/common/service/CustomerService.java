package ru.seltevo.bgbilling.kernel.customer.common.service;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;

import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.customer.CustomerAccount;
import ru.seltevo.bgbilling.kernel.customer.common.bean.CustomerContactType;

/**
 * Плательщики договоров. Методы изменения данных возвращают обновлённые данные плательщика (JSON).
 */
@WebService
public interface CustomerService
{
    /**
     * Данные плательщика договора (JSON: personType и объект customer с id и account); пустой объект, если
     * плательщик не привязан.
     */
    String customerParameterGet( @WebParam(name = "contractId") int contractId )
        throws BGException;

    /**
     * Создаёт плательщика по лицу договора и привязывает к нему договор; возвращает код плательщика.
     */
    int customerNewSet( @WebParam(name = "contractId") int contractId )
        throws BGException;

    /**
     * Changes the field fieldKey of customer customerId and returns the whole updated customer
     * data. The implementation passes the calling user along with the change.
     */
    String customerParameterUpdate( @WebParam(name = "customerId") int customerId, @WebParam(name = "fieldKey") String fieldKey,
                                    @WebParam(name = "value") String value )
        throws BGException;

    /**
     * История изменения поля плательщика: JSON-массив {date, userId, value, uuid}, новые первыми.
     */
    String customerParameterLog( @WebParam(name = "customerId") int customerId, @WebParam(name = "fieldKey") String fieldKey )
        throws BGException;

    /**
     * Only the kinds listed in CustomerContactType can be changed. Returns the updated customer
     * data as JSON.
     */
    String customerContactUpdate( @WebParam(name = "customerId") int customerId, @WebParam(name = "contactType") CustomerContactType contactType,
                                  @WebParam(name = "value") String value )
        throws BGException;

    String customerBankUpdate( @WebParam(name = "customerId") int customerId, @WebParam(name = "value") String value )
        throws BGException;

    List<CustomerAccount> customerAccounts( @WebParam(name = "customerId") int customerId )
        throws BGException;

    /**
     * Returns the created account record; the implementation passes the calling user along with
     * it.
     */
    CustomerAccount customerAccountAdd( @WebParam(name = "customerId") int customerId, @WebParam(name = "account") long account )
        throws BGException;

    void customerAccountDelete( @WebParam(name = "customerId") int customerId, @WebParam(name = "account") long account )
        throws BGException;

    /**
     * Takes the customer, the contract and the account number together in one call.
     */
    void customerAccountSet( @WebParam(name = "customerId") int customerId, @WebParam(name = "contractId") int contractId,
                             @WebParam(name = "account") long account )
        throws BGException;
}
