/*
 * Change event for a House directory item, carrying the old and new values and usable as an XML
 * root element. getNewItem returns the new value typed as House.
 */
package ru.seltevo.oss.kernel.directories.address.common.event;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItemModifiedEvent;
import ru.seltevo.common.SerialUtils;
import ru.seltevo.oss.kernel.directories.address.common.bean.House;

@XmlRootElement
public class HouseModifiedEvent
    extends DirectoryItemModifiedEvent<House>
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( HouseModifiedEvent.class );

    protected HouseModifiedEvent()
    {
    }

    public HouseModifiedEvent( int moduleId, int userId, House oldItem, House newItem )
    {
        // The module id, user id and both items are handed unchanged to the generic directory
        // event.
        super( moduleId, userId, oldItem, newItem );
    }

    public House getNewItem()
    {
        return getNewValue();
    }
}
