/*
 * Country in the address directory, holding only the inherited id and title. Setters are
 * overridden to return Country for chaining, and from creates a new instance from another's id and
 * title.
 */
package ru.seltevo.oss.kernel.directories.address.common.bean;

import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItem;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.oss.kernel.directories.address.common.event.CountryModifiedEvent;
import ru.seltevo.oss.kernel.directories.address.common.service.AddressService;

@DirectoryItem( eventClass = CountryModifiedEvent.class, serviceClass = AddressService.class )
public class Country
    extends IdTitle
{
    public Country()
    {
    }

    public Country( int id, String title )
    {
        super( id, title );
    }

    @Override
    public Country setId( int id )
    {
        super.setId( id );
        return this;
    }

    @Override
    public Country setTitle( String title )
    {
        super.setTitle( title );
        return this;
    }

    public static Country from( Country country )
    {
        // A null source gives a Country built by the no-argument constructor rather than an
        // exception.
        return country == null ? new Country() : new Country( country.getId(), country.getTitle() );
    }
}
