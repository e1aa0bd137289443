/*
 * Mutable bean for one row of contract_limit_period, the queued limit changes;
 * LimitManager.searchContractLimitAvto builds it by chaining the setters, each of which returns
 * this.
 */
package ru.seltevo.bgbilling.kernel.contract.limit.common.bean;

import java.math.BigDecimal;
import java.util.Date;

public class ContractLimitAvto
{
    private int id;
    private int contractId;
    private Date date;
    /**
     * Starts at zero so a bean never filled returns zero, but setValue stores whatever it gets,
     * including null from a NULL summ column.
     */
    private BigDecimal value = BigDecimal.ZERO;
    /**
     * Raw code as stored, matching ContractLimitAvtoStatus.getCode(), not the enum itself.
     */
    private int status;
    private int userId;

    public ContractLimitAvto()
    {
    }

    public int getId()
    {
        return id;
    }

    public ContractLimitAvto setId( int id )
    {
        this.id = id;
        return this;
    }

    public int getContractId()
    {
        return contractId;
    }

    public ContractLimitAvto setContractId( int contractId )
    {
        this.contractId = contractId;
        return this;
    }

    public Date getDate()
    {
        return date;
    }

    public ContractLimitAvto setDate( Date date )
    {
        this.date = date;
        return this;
    }

    public BigDecimal getValue()
    {
        return value;
    }

    public ContractLimitAvto setValue( BigDecimal value )
    {
        this.value = value;
        return this;
    }

    public int getStatus()
    {
        return status;
    }

    public ContractLimitAvto setStatus( int status )
    {
        this.status = status;
        return this;
    }

    public int getUserId()
    {
        return userId;
    }

    public ContractLimitAvto setUserId( int userId )
    {
        this.userId = userId;
        return this;
    }

}
