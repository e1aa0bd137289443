/*
 * Ties a customer id to a contract id and a long customer account over a PeriodWithTime, with
 * setters that return this for chaining.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.bean.customer;

import ru.seltevo.common.model.PeriodWithTime;

public class CustomerLink
{
    private int customerId;
    private int contractId;
    private long customerAccount;
    /**
     * Unlike the period in ContractTariff, this starts as null, so readers must check getPeriod
     * before use; the object passed to setPeriod is stored as given.
     */
    private PeriodWithTime period;

    public CustomerLink()
    {
    }

    public int getCustomerId()
    {
        return customerId;
    }

    public CustomerLink setCustomerId( int customerId )
    {
        this.customerId = customerId;
        return this;
    }

    public int getContractId()
    {
        return contractId;
    }

    public CustomerLink setContractId( int contractId )
    {
        this.contractId = contractId;
        return this;
    }

    public long getCustomerAccount()
    {
        return customerAccount;
    }

    public CustomerLink setCustomerAccount( long customerAccount )
    {
        this.customerAccount = customerAccount;
        return this;
    }

    public PeriodWithTime getPeriod()
    {
        return period;
    }

    public CustomerLink setPeriod( PeriodWithTime period )
    {
        this.period = period;
        return this;
    }

}
