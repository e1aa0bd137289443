/*
 * Event that carries a device port's state before and after a change, built with the module and
 * user ids; both port objects are kept as given and are only read back through the getters.
 */
package ru.seltevo.oss.systems.inventory.resource.common.event;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.common.SerialUtils;
import ru.seltevo.oss.systems.inventory.resource.common.bean.DeviceInterface;

/**
 * Изменён (old и new) или удалён (new = null) порт устройства.
 */
@XmlRootElement
public class DeviceInterfaceModifiedEvent
    extends Event
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( DeviceInterfaceModifiedEvent.class );

    private DeviceInterface oldInterface;
    private DeviceInterface newInterface;

    protected DeviceInterfaceModifiedEvent()
    {
    }

    public DeviceInterfaceModifiedEvent( int moduleId, int userId, DeviceInterface oldInterface, DeviceInterface newInterface )
    {
        super( moduleId, -1, userId );
        this.oldInterface = oldInterface;
        this.newInterface = newInterface;
    }

    public DeviceInterface getOldInterface()
    {
        return oldInterface;
    }

    public DeviceInterface getNewInterface()
    {
        return newInterface;
    }
}
