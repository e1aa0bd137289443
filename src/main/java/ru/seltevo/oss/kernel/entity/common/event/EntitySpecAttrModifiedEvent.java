/*
 * Event describing a change to an EntitySpecAttr. It hands module id, user id and the old and new
 * attribute to the generic directory-item modification event.
 */
package ru.seltevo.oss.kernel.entity.common.event;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItemModifiedEvent;
import ru.seltevo.common.SerialUtils;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpecAttr;

@XmlRootElement
public class EntitySpecAttrModifiedEvent
    extends DirectoryItemModifiedEvent<EntitySpecAttr>
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( EntitySpecAttrModifiedEvent.class );

    protected EntitySpecAttrModifiedEvent()
    {
    }

    public EntitySpecAttrModifiedEvent( int moduleId, int userId, EntitySpecAttr oldItem, EntitySpecAttr newItem )
    {
        super( moduleId, userId, oldItem, newItem );
    }
}
