/*
 * Signal-only event carrying no data.
 */
package ru.seltevo.bgbilling.kernel.event.events.system;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.common.SerialUtils;

/**
 * Задания планировщика изменены: планировщик перечитывает их
 */
@XmlRootElement
public class ScheduledTaskReloadEvent
    extends Event
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( ScheduledTaskReloadEvent.class );

    /**
     * Public no-argument constructor, also usable by JAXB: module 0, CONTRACT_GLOBAL, user 0.
     */
    public ScheduledTaskReloadEvent()
    {
        super( 0, CONTRACT_GLOBAL, 0 );
    }
}
