/*
 * One accrued amount for a contract, keyed by year, month and service, as listed by
 * BalanceService.contractAccountList. Setters return this for chaining.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.common.bean;

import java.math.BigDecimal;
import java.util.Date;

public class ContractAccount
{
    private int contractId;
    /**
     * Year and month are plain ints; the class checks neither the month range nor that date falls
     * inside that year and month.
     */
    private int year;
    private int month;
    private Date date;
    private int serviceId;
    /**
     * Zero by default rather than null, so an unfilled row still sums as 0.
     */
    private BigDecimal sum = BigDecimal.ZERO;

    public ContractAccount()
    {
    }

    public int getContractId()
    {
        return contractId;
    }

    public ContractAccount setContractId( int contractId )
    {
        this.contractId = contractId;
        return this;
    }

    public int getYear()
    {
        return year;
    }

    public ContractAccount setYear( int year )
    {
        this.year = year;
        return this;
    }

    public int getMonth()
    {
        return month;
    }

    public ContractAccount setMonth( int month )
    {
        this.month = month;
        return this;
    }

    public Date getDate()
    {
        return date;
    }

    public ContractAccount setDate( Date date )
    {
        this.date = date;
        return this;
    }

    public int getServiceId()
    {
        return serviceId;
    }

    public ContractAccount setServiceId( int serviceId )
    {
        this.serviceId = serviceId;
        return this;
    }

    public BigDecimal getSum()
    {
        return sum;
    }

    public ContractAccount setSum( BigDecimal sum )
    {
        this.sum = sum;
        return this;
    }

}
