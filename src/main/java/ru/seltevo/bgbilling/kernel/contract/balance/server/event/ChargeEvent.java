/*
 * Announces a recorded charge and carries the Charge itself; the contract code is taken from the
 * charge, the module argument is 0 and the acting user is passed through, and the protected
 * constructor serves JAXB.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.server.event;

import jakarta.xml.bind.annotation.XmlRootElement;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Charge;
import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.common.SerialUtils;

/**
 * Проведён расход по договору.
 */
@XmlRootElement
public class ChargeEvent extends Event
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID(ChargeEvent.class);

    private Charge charge;

    protected ChargeEvent()
    {
    }

    public ChargeEvent( int userId, Charge charge )
    {
        // charge must be non-null, since its contract code is read in the super call.
        super( 0, charge.getContractId(), userId );
        this.charge = charge;
    }

    public Charge getCharge()
    {
        return charge;
    }

}
