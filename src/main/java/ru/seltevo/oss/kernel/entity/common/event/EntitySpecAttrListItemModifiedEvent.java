/*
 * Event carrying the old and new versions of a list attribute item, with module and user ids, for
 * directory change notification; XmlRootElement lets JAXB bind it as a root element.
 */
package ru.seltevo.oss.kernel.entity.common.event;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItemModifiedEvent;
import ru.seltevo.common.SerialUtils;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpecAttrListItem;

@XmlRootElement
public class EntitySpecAttrListItemModifiedEvent
    extends DirectoryItemModifiedEvent<EntitySpecAttrListItem>
{
    /**
     * Derived from the class by SerialUtils rather than written as a literal.
     */
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( EntitySpecAttrListItemModifiedEvent.class );

    /**
     * No-argument constructor for JAXB binding.
     */
    protected EntitySpecAttrListItemModifiedEvent()
    {
    }

    public EntitySpecAttrListItemModifiedEvent( int moduleId, int userId, EntitySpecAttrListItem oldItem, EntitySpecAttrListItem newItem )
    {
        super( moduleId, userId, oldItem, newItem );
    }
}
