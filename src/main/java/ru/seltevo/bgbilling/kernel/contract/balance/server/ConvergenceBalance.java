/*
 * Holds an immutable snapshot of one contract's balance at a moment, built by
 * ConvergenceBalanceManager, which uses its at-or-above-limit test to decide when the balance has
 * crossed the contract's limit.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.server;

import java.math.BigDecimal;

/**
 * Текущий баланс договора на момент расчёта: остаток, сальдо (входящий остаток и приход месяца) и лимит.
 */
public class ConvergenceBalance
{
    private final int contractId;
    /**
     * Epoch milliseconds of the moment the balance was computed for.
     */
    private final long time;
    private final BigDecimal balance;
    private final BigDecimal saldo;
    private final BigDecimal limit;

    public ConvergenceBalance( int contractId, long time, BigDecimal balance, BigDecimal saldo, BigDecimal limit )
    {
        this.contractId = contractId;
        this.time = time;
        this.balance = balance;
        this.saldo = saldo;
        this.limit = limit;
    }

    public int getContractId()
    {
        return contractId;
    }

    public long getTime()
    {
        return time;
    }

    public BigDecimal getBalance()
    {
        return balance;
    }

    public BigDecimal getSaldo()
    {
        return saldo;
    }

    public BigDecimal getLimit()
    {
        return limit;
    }

    /**
     * Остаток не ниже лимита (равенство допустимо).
     */
    public boolean isBalanceExceedsLimit()
    {
        // compareTo ignores scale, so a balance of 10.00 against a limit of 10 gives 0 and counts
        // as at the limit; a null balance or limit throws NullPointerException.
        return balance.compareTo( limit ) >= 0;
    }
}
