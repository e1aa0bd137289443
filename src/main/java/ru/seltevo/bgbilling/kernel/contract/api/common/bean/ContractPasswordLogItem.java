/*
 * One entry for a contract password change: which contract, which user and when. The password
 * value itself is not part of this record. Setters return this for chaining.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.bean;

import java.util.Date;

public class ContractPasswordLogItem
{
    private int contractId;
    private int userId;
    /**
     * A java.util.Date, which is mutable. The setter stores the caller's instance as is.
     */
    private Date datetime;

    public ContractPasswordLogItem()
    {
    }

    public int getContractId()
    {
        return contractId;
    }

    public ContractPasswordLogItem setContractId( int contractId )
    {
        this.contractId = contractId;
        return this;
    }

    public int getUserId()
    {
        return userId;
    }

    public ContractPasswordLogItem setUserId( int userId )
    {
        this.userId = userId;
        return this;
    }

    public Date getDatetime()
    {
        return datetime;
    }

    public ContractPasswordLogItem setDatetime( Date datetime )
    {
        this.datetime = datetime;
        return this;
    }

}
