/*
 * A payment row built on AbstractBalanceBean<Payment> that adds a module id, a transaction id and
 * a free-form data string.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.common.bean;

/**
 * Платёж по договору (таблица contract_payment).
 */
public class Payment
    extends AbstractBalanceBean<Payment>
{
    /**
     * Integer rather than int, so a payment can carry no module at all (null).
     */
    private Integer moduleId;
    private String transactionId;
    private String data;

    public Integer getModuleId()
    {
        return moduleId;
    }

    public Payment setModuleId( Integer moduleId )
    {
        this.moduleId = moduleId;
        return this;
    }

    public String getTransactionId()
    {
        return transactionId;
    }

    public Payment setTransactionId( String transactionId )
    {
        this.transactionId = transactionId;
        return this;
    }

    public String getData()
    {
        return data;
    }

    public Payment setData( String data )
    {
        this.data = data;
        return this;
    }
}
