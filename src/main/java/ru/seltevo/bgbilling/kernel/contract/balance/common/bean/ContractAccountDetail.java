/*
 * One detail line behind a contract's accrual for a service over a period, as returned by
 * BalanceService.contractAccountDetailList. It records which contract tariff and entity produced
 * the line, over which period, with cost, amount and sum. It is a mutable bean with chainable
 * setters and computes nothing itself.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.common.bean;

import java.math.BigDecimal;
import ru.seltevo.common.model.Period;

public class ContractAccountDetail
{
    private int contractId;
    private int serviceId;
    private int contractTariffId;
    /**
     * setPeriod stores the reference it receives, so changing that Period object afterwards also
     * changes what this row reports.
     */
    private Period period;
    private String entityTitle;
    private String comment;
    /**
     * Cost, amount and sum are stored independently, and nothing here keeps sum equal to cost
     * times amount; whoever fills the row decides how they relate. All three start at zero rather
     * than null.
     */
    private BigDecimal cost = BigDecimal.ZERO;
    private BigDecimal amount = BigDecimal.ZERO;
    private BigDecimal sum = BigDecimal.ZERO;

    public ContractAccountDetail()
    {
    }

    public int getContractId()
    {
        return contractId;
    }

    public ContractAccountDetail setContractId( int contractId )
    {
        this.contractId = contractId;
        return this;
    }

    public int getServiceId()
    {
        return serviceId;
    }

    public ContractAccountDetail setServiceId( int serviceId )
    {
        this.serviceId = serviceId;
        return this;
    }

    public int getContractTariffId()
    {
        return contractTariffId;
    }

    public ContractAccountDetail setContractTariffId( int contractTariffId )
    {
        this.contractTariffId = contractTariffId;
        return this;
    }

    public Period getPeriod()
    {
        return period;
    }

    public ContractAccountDetail setPeriod( Period period )
    {
        this.period = period;
        return this;
    }

    public String getEntityTitle()
    {
        return entityTitle;
    }

    public ContractAccountDetail setEntityTitle( String entityTitle )
    {
        this.entityTitle = entityTitle;
        return this;
    }

    public String getComment()
    {
        return comment;
    }

    public ContractAccountDetail setComment( String comment )
    {
        this.comment = comment;
        return this;
    }

    public BigDecimal getCost()
    {
        return cost;
    }

    public ContractAccountDetail setCost( BigDecimal cost )
    {
        this.cost = cost;
        return this;
    }

    public BigDecimal getAmount()
    {
        return amount;
    }

    public ContractAccountDetail setAmount( BigDecimal amount )
    {
        this.amount = amount;
        return this;
    }

    public BigDecimal getSum()
    {
        return sum;
    }

    public ContractAccountDetail setSum( BigDecimal sum )
    {
        this.sum = sum;
        return this;
    }

}
