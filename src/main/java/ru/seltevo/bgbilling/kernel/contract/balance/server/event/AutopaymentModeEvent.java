/*
 * Carries a contract's new autopayment mode as an event. The public constructor passes moduleId,
 * contractId and 0 to Event, in that order, where the other events here put the user code; the
 * protected no-argument constructor and the setter let JAXB rebuild the event from XML.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.server.event;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.contract.autopayment.common.bean.AutopaymentMode;
import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.common.SerialUtils;

/**
 * Изменён режим автоплатежа договора в модуле платежей moduleId.
 */
@XmlRootElement
public class AutopaymentModeEvent extends Event
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID(AutopaymentModeEvent.class);

    private AutopaymentMode autopaymentMode;

    protected AutopaymentModeEvent()
    {
    }

    public AutopaymentModeEvent( int contractId, int moduleId, AutopaymentMode autopaymentMode )
    {
        super( moduleId, contractId, 0 );
        this.autopaymentMode = autopaymentMode;
    }

    public AutopaymentMode getAutopaymentMode()
    {
        return autopaymentMode;
    }

    /**
     * Returns this so that setter calls can be chained.
     */
    public AutopaymentModeEvent setAutopaymentMode( AutopaymentMode autopaymentMode )
    {
        this.autopaymentMode = autopaymentMode;
        return this;
    }
}
