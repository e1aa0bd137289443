/*
 * Change event for a Country directory item, holding the old and new values with the module and
 * user ids, and usable as an XML root element.
 */
package ru.seltevo.oss.kernel.directories.address.common.event;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItemModifiedEvent;
import ru.seltevo.common.SerialUtils;
import ru.seltevo.oss.kernel.directories.address.common.bean.Country;

@XmlRootElement
public class CountryModifiedEvent
    extends DirectoryItemModifiedEvent<Country>
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( CountryModifiedEvent.class );

    protected CountryModifiedEvent()
    {
    }

    public CountryModifiedEvent( int moduleId, int userId, Country oldItem, Country newItem )
    {
        super( moduleId, userId, oldItem, newItem );
    }

    /**
     * Typed alias for getNewValue, so handlers get a Country without a cast.
     */
    public Country getNewItem()
    {
        return getNewValue();
    }
}
