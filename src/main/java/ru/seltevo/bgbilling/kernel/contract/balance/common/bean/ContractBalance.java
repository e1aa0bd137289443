/*
 * One month of a contract's balance, as returned by BalanceService.contractBalanceList: the
 * incoming saldo plus that month's payments, accruals and charges. toBalance and toSaldo derive
 * their figures from these fields on demand. Nothing is cached, so each call recomputes from the
 * current values.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.common.bean;

import java.math.BigDecimal;

public class ContractBalance
{
    private int contractId;
    private int year;
    private int month;
    /**
     * All four sums start at zero, so toBalance and toSaldo do not meet null on a fresh object;
     * passing null to a setter makes them throw NullPointerException.
     */
    private BigDecimal incomingSaldo = BigDecimal.ZERO;
    private BigDecimal payments = BigDecimal.ZERO;
    private BigDecimal accounts = BigDecimal.ZERO;
    private BigDecimal charges = BigDecimal.ZERO;

    public ContractBalance()
    {
    }

    public int getContractId()
    {
        return contractId;
    }

    public ContractBalance setContractId( int contractId )
    {
        this.contractId = contractId;
        return this;
    }

    public int getYear()
    {
        return year;
    }

    public ContractBalance setYear( int year )
    {
        this.year = year;
        return this;
    }

    public int getMonth()
    {
        return month;
    }

    public ContractBalance setMonth( int month )
    {
        this.month = month;
        return this;
    }

    public BigDecimal getIncomingSaldo()
    {
        return incomingSaldo;
    }

    public ContractBalance setIncomingSaldo( BigDecimal incomingSaldo )
    {
        this.incomingSaldo = incomingSaldo;
        return this;
    }

    public BigDecimal getPayments()
    {
        return payments;
    }

    public ContractBalance setPayments( BigDecimal payments )
    {
        this.payments = payments;
        return this;
    }

    public BigDecimal getAccounts()
    {
        return accounts;
    }

    public ContractBalance setAccounts( BigDecimal accounts )
    {
        this.accounts = accounts;
        return this;
    }

    public BigDecimal getCharges()
    {
        return charges;
    }

    public ContractBalance setCharges( BigDecimal charges )
    {
        this.charges = charges;
        return this;
    }

    /**
     * Исходящий остаток: входящий + приход - наработка - расход.
     */
    public BigDecimal toBalance()
    {
        // Example: incoming 100, payments 50, accounts 30, charges 20 gives 100 + 50 - 30 - 20 =
        // 100.
        return incomingSaldo.add( payments ).subtract( accounts ).subtract( charges );
    }

    /**
     * Сальдо месяца: входящий остаток + приход.
     */
    public BigDecimal toSaldo()
    {
        // With the same numbers this gives 100 + 50 = 150; accounts and charges are left out.
        return incomingSaldo.add( payments );
    }
}
