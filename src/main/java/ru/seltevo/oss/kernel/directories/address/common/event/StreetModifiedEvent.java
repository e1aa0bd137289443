/*
 * Change event for a Street directory item, carrying the old and new values and usable as an XML
 * root element. getNewItem returns the new value typed as Street.
 */
package ru.seltevo.oss.kernel.directories.address.common.event;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItemModifiedEvent;
import ru.seltevo.common.SerialUtils;
import ru.seltevo.oss.kernel.directories.address.common.bean.Street;

@XmlRootElement
public class StreetModifiedEvent
    extends DirectoryItemModifiedEvent<Street>
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( StreetModifiedEvent.class );

    /**
     * JAXB can unmarshal through this protected no-argument constructor; other callers supply the
     * module, user and both items.
     */
    protected StreetModifiedEvent()
    {
    }

    public StreetModifiedEvent( int moduleId, int userId, Street oldItem, Street newItem )
    {
        super( moduleId, userId, oldItem, newItem );
    }

    public Street getNewItem()
    {
        return getNewValue();
    }
}
