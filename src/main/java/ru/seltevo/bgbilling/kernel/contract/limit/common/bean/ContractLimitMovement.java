/*
 * Bean for one limit movement with amount, date range and integer status, returned by
 * ContractLimitService.contractLimitMovementList; setters return this for chaining, and setId is
 * overridden only to keep that return type.
 */
package ru.seltevo.bgbilling.kernel.contract.limit.common.bean;

import java.math.BigDecimal;
import java.util.Date;
import ru.seltevo.common.model.Id;

public class ContractLimitMovement extends Id
{
    /**
     * Zero until set, so a fresh bean never reports a null amount.
     */
    private BigDecimal amount = BigDecimal.ZERO;
    private Date dateFrom;
    private Date dateTo;
    /**
     * Plain int; no conversion to an enum happens here.
     */
    private int status;

    public ContractLimitMovement()
    {
    }

    @Override
    public ContractLimitMovement setId( int id )
    {
        super.setId( id );
        return this;
    }

    public BigDecimal getAmount()
    {
        return amount;
    }

    public ContractLimitMovement setAmount( BigDecimal amount )
    {
        this.amount = amount;
        return this;
    }

    public Date getDateFrom()
    {
        return dateFrom;
    }

    public ContractLimitMovement setDateFrom( Date dateFrom )
    {
        this.dateFrom = dateFrom;
        return this;
    }

    public Date getDateTo()
    {
        return dateTo;
    }

    public ContractLimitMovement setDateTo( Date dateTo )
    {
        this.dateTo = dateTo;
        return this;
    }

    public int getStatus()
    {
        return status;
    }

    public ContractLimitMovement setStatus( int status )
    {
        this.status = status;
        return this;
    }

}
