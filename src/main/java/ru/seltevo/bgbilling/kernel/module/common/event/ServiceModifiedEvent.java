/*
 * Event that carries the old and new Service for a module and user, typed through
 * DirectoryItemModifiedEvent. Service's DirectoryItem annotation names this class, and the
 * protected no-argument constructor serves JAXB.
 */
package ru.seltevo.bgbilling.kernel.module.common.event;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItemModifiedEvent;
import ru.seltevo.bgbilling.kernel.module.common.bean.Service;
import ru.seltevo.common.SerialUtils;

/**
 * Изменена услуга справочника услуг.
 */
@XmlRootElement
public class ServiceModifiedEvent
    extends DirectoryItemModifiedEvent<Service>
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( ServiceModifiedEvent.class );

    protected ServiceModifiedEvent()
    {
    }

    public ServiceModifiedEvent( int moduleId, int userId, Service oldItem, Service newItem )
    {
        super( moduleId, userId, oldItem, newItem );
    }
}
