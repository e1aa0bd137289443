/*
 * Change event for an Area directory item, carrying the old and new values and usable as an XML
 * root element. getNewItem returns the new value under a typed name.
 */
package ru.seltevo.oss.kernel.directories.address.common.event;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItemModifiedEvent;
import ru.seltevo.common.SerialUtils;
import ru.seltevo.oss.kernel.directories.address.common.bean.Area;

@XmlRootElement
public class AreaModifiedEvent
    extends DirectoryItemModifiedEvent<Area>
{
    /**
     * The serial id is computed from the class by SerialUtils rather than written as a literal.
     */
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( AreaModifiedEvent.class );

    protected AreaModifiedEvent()
    {
    }

    public AreaModifiedEvent( int moduleId, int userId, Area oldItem, Area newItem )
    {
        super( moduleId, userId, oldItem, newItem );
    }

    public Area getNewItem()
    {
        return getNewValue();
    }
}
