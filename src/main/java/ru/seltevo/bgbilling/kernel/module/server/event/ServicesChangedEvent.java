/*
 * JAXB-serializable event saying that the list of services has changed, carrying the user id with
 * the same fixed 0 and -1 arguments as ModulesChangedEvent.
 */
package ru.seltevo.bgbilling.kernel.module.server.event;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.common.SerialUtils;

/**
 * Изменили список услуг.
 *
 */
@XmlRootElement
public class ServicesChangedEvent
        extends Event
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( ModulesChangedEvent.class );

    /**
     * No-argument constructor required for JAXB unmarshalling.
     */
    protected ServicesChangedEvent()
    {
    }

    public ServicesChangedEvent( final int userId )
    {
        super( 0, -1, userId );
    }
}
