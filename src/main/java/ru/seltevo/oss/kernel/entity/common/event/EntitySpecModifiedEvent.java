/*
 * Event describing a change to an EntitySpec. It hands module id, user id and the old and new
 * specification to the generic directory-item modification event.
 */
package ru.seltevo.oss.kernel.entity.common.event;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItemModifiedEvent;
import ru.seltevo.common.SerialUtils;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpec;

@XmlRootElement
public class EntitySpecModifiedEvent
    extends DirectoryItemModifiedEvent<EntitySpec>
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( EntitySpecModifiedEvent.class );

    /**
     * Kept for JAXB unmarshalling, which requires a no-argument constructor.
     */
    protected EntitySpecModifiedEvent()
    {
    }

    public EntitySpecModifiedEvent( int moduleId, int userId, EntitySpec oldItem, EntitySpec newItem )
    {
        super( moduleId, userId, oldItem, newItem );
    }
}
