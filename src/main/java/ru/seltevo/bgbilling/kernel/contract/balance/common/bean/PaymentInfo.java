/*
 * Extra key-value information attached to a payment through paymentId, with its own id inherited
 * from Id.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.common.bean;

import java.util.Map;

import ru.seltevo.common.model.Id;

public class PaymentInfo
    extends Id
{
    private int paymentId;
    /**
     * Null until setInfo is called; the setter keeps the given map by reference.
     */
    private Map<String, String> info;

    public PaymentInfo()
    {
    }

    /**
     * Sets the inherited id field directly and leaves info null.
     */
    public PaymentInfo( int id, int paymentId )
    {
        this.id = id;
        this.paymentId = paymentId;
    }

    @Override
    public PaymentInfo setId( int id )
    {
        super.setId( id );
        return this;
    }

    public int getPaymentId()
    {
        return paymentId;
    }

    public PaymentInfo setPaymentId( int paymentId )
    {
        this.paymentId = paymentId;
        return this;
    }

    public Map<String, String> getInfo()
    {
        return info;
    }

    public PaymentInfo setInfo( Map<String, String> info )
    {
        this.info = info;
        return this;
    }

}
