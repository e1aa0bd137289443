/*
 * Mutable bean with plain getters and setters; numeric ids start at 0 and the date at null until
 * set.
 */
package ru.seltevo.bgbilling.common.bean;

import java.math.BigDecimal;
import java.util.Date;

import ru.seltevo.common.model.Id;

/**
 * Транзакция оплаты модуля: договор, сумма, дата и проведённый по ней платёж.
 */
public class BGAbstractTransaction
    extends Id
{
    private static final long serialVersionUID = 1L;

    /**
     * The ints default to 0, so an unset contract or payment cannot be told apart from id 0.
     */
    private int contractId;
    /**
     * Starts at zero rather than null, though setSum accepts null.
     */
    private BigDecimal sum = BigDecimal.ZERO;
    private Date transactionDate;
    private int paymentId;

    public int getContractId()
    {
        return contractId;
    }

    public void setContractId( int contractId )
    {
        this.contractId = contractId;
    }

    public BigDecimal getSum()
    {
        return sum;
    }

    public void setSum( BigDecimal sum )
    {
        this.sum = sum;
    }

    public Date getTransactionDate()
    {
        return transactionDate;
    }

    public void setTransactionDate( Date transactionDate )
    {
        this.transactionDate = transactionDate;
    }

    public int getPaymentId()
    {
        return paymentId;
    }

    public void setPaymentId( int paymentId )
    {
        this.paymentId = paymentId;
    }
}
