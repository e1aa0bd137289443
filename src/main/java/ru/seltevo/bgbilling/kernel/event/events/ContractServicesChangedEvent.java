/*
 * Event that only signals a change. It carries no services, just the contract id.
 */
package ru.seltevo.bgbilling.kernel.event.events;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.common.SerialUtils;

/**
 * Изменился список услуг договора
 */
@XmlRootElement
public class ContractServicesChangedEvent
    extends Event
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( ContractServicesChangedEvent.class );

    protected ContractServicesChangedEvent()
    {
    }

    public ContractServicesChangedEvent( int contractId )
    {
        // Module id and user id are both 0.
        super( 0, contractId, 0 );
    }
}
