/*
 * Event class that carries the old and new ServiceSpec of a directory change, with the module and
 * user ids, all handed to DirectoryItemModifiedEvent; ServiceSpec names it as its eventClass.
 */
package ru.seltevo.oss.systems.inventory.service.common.event;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItemModifiedEvent;
import ru.seltevo.common.SerialUtils;
import ru.seltevo.oss.systems.inventory.service.common.bean.ServiceSpec;

@XmlRootElement
public class ServiceSpecModifiedEvent
    extends DirectoryItemModifiedEvent<ServiceSpec>
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( ServiceSpecModifiedEvent.class );

    protected ServiceSpecModifiedEvent()
    {
    }

    public ServiceSpecModifiedEvent( int moduleId, int userId, ServiceSpec oldItem, ServiceSpec newItem )
    {
        super( moduleId, userId, oldItem, newItem );
    }
}
