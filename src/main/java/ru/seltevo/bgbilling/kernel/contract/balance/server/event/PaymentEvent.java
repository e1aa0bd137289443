/*
 * Announces a recorded contract payment and holds it; the contract code is read from the payment,
 * the module argument is 0, and the transfer in BalanceServiceImpl publishes one per receiving
 * contract.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.server.event;

import jakarta.xml.bind.annotation.XmlRootElement;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Payment;
import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.common.SerialUtils;

/**
 * Проведён платёж по договору.
 */
@XmlRootElement
public class PaymentEvent extends Event
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID(PaymentEvent.class);

    private Payment payment;

    protected PaymentEvent()
    {
    }

    public PaymentEvent( int userId, Payment payment )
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
