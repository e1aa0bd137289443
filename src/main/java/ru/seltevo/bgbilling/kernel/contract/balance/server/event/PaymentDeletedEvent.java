/*
 * Announces a deleted contract payment and holds the payment; the contract code is taken from the
 * payment, the module argument is 0 and the acting user is passed in.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.server.event;

import jakarta.xml.bind.annotation.XmlRootElement;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Payment;
import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.common.SerialUtils;

/**
 * Удалён платёж договора.
 */
@XmlRootElement
public class PaymentDeletedEvent extends Event
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID(PaymentDeletedEvent.class);

    private Payment payment;

    protected PaymentDeletedEvent()
    {
    }

    public PaymentDeletedEvent( int userId, Payment payment )
    {
        // payment must be non-null, since its contract code is read in the super call.
        super( 0, payment.getContractId(), userId );
        this.payment = payment;
    }

    public Payment getPayment()
    {
        return payment;
    }

}
