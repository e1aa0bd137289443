/*
 * One target of BalanceService.contractBalanceTransfer: the receiving contract and the amount
 * moved to it, with setters that return this for chaining.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.common.bean;

import java.math.BigDecimal;

public class BalanceDistributeData
{
    private int contractId;
    /**
     * Defaults to zero, so an entry with no amount set carries 0, not null.
     */
    private BigDecimal amout = BigDecimal.ZERO;

    public BalanceDistributeData()
    {
    }

    public int getContractId()
    {
        return contractId;
    }

    public BalanceDistributeData setContractId( int contractId )
    {
        this.contractId = contractId;
        return this;
    }

    public BigDecimal getAmout()
    {
        return amout;
    }

    public BalanceDistributeData setAmout( BigDecimal amout )
    {
        this.amout = amout;
        return this;
    }

}
