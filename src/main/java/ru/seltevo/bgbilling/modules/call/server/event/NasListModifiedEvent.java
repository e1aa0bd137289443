/*
 * Announces that the NAS list changed; it carries only a module id and a user id, and the contract
 * id is always -1.
 */
package ru.seltevo.bgbilling.modules.call.server.event;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.common.SerialUtils;

/**
 * Событие изменения списка NAS.
 */
@XmlRootElement
public class NasListModifiedEvent
    extends Event
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID(NasListModifiedEvent.class);

    /**
     * JAXB, as used through XmlRootElement, needs this no-argument constructor to create instances
     * when unmarshalling.
     */
    public NasListModifiedEvent()
    {
    }

    public NasListModifiedEvent(final int moduleId, final int userId)
    {
        super(moduleId, -1, userId);
    }
}
