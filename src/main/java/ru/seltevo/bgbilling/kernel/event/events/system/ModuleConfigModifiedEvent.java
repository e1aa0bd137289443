/*
 * Event signalling that a module's configuration changed. It is issued for a module and user with
 * CONTRACT_GLOBAL as its contract and is marked as an XML root element.
 */
package ru.seltevo.bgbilling.kernel.event.events.system;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.common.SerialUtils;

@XmlRootElement
public class ModuleConfigModifiedEvent
        extends Event
{
    /**
     * The serial version is computed from the class by SerialUtils rather than written as a
     * literal.
     */
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID(ModuleConfigModifiedEvent.class);

    /**
     * The protected empty constructor lets XML binding or subclasses create an instance with
     * default fields.
     */
    protected ModuleConfigModifiedEvent()
    {
    }

    public ModuleConfigModifiedEvent(final int moduleId, final int userId)
    {
        super(moduleId, CONTRACT_GLOBAL, userId);
    }
}
