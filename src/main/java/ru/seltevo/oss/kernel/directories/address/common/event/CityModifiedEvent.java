/*
 * Change event for a City directory item, carrying the old and new values and usable as an XML
 * root element. getNewItem returns the new value typed as City.
 */
package ru.seltevo.oss.kernel.directories.address.common.event;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItemModifiedEvent;
import ru.seltevo.common.SerialUtils;
import ru.seltevo.oss.kernel.directories.address.common.bean.City;

@XmlRootElement
public class CityModifiedEvent
    extends DirectoryItemModifiedEvent<City>
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( CityModifiedEvent.class );

    /**
     * JAXB can unmarshal through this no-argument constructor; other callers use the four-argument
     * one.
     */
    protected CityModifiedEvent()
    {
    }

    public CityModifiedEvent( int moduleId, int userId, City oldItem, City newItem )
    {
        super( moduleId, userId, oldItem, newItem );
    }

    public City getNewItem()
    {
        return getNewValue();
    }
}
