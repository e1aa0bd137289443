/*
 * Area of a city in the address directory, linked by its annotation to AreaModifiedEvent and
 * AddressService. Each setter is overridden only to narrow the return type to Area, so chained
 * calls keep the concrete type, and from builds a new instance from another.
 */
package ru.seltevo.oss.kernel.directories.address.common.bean;

import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItem;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.oss.kernel.directories.address.common.event.AreaModifiedEvent;
import ru.seltevo.oss.kernel.directories.address.common.service.AddressService;

@DirectoryItem( eventClass = AreaModifiedEvent.class, serviceClass = AddressService.class )
public class Area
    extends AddressCityItem
{
    @Override
    public Area setCity( IdTitle city )
    {
        super.setCity( city );
        return this;
    }

    @Override
    public Area setCityId( int cityId )
    {
        super.setCityId( cityId );
        return this;
    }

    @Override
    public Area setId( int id )
    {
        super.setId( id );
        return this;
    }

    @Override
    public Area setTitle( String title )
    {
        super.setTitle( title );
        return this;
    }

    @Override
    public Area setTitlePrefix( String titlePrefix )
    {
        super.setTitlePrefix( titlePrefix );
        return this;
    }

    @Override
    public Area setTitleSuffix( String titleSuffix )
    {
        super.setTitleSuffix( titleSuffix );
        return this;
    }

    /**
     * A null argument gives a new Area with default fields instead of an exception. Otherwise the
     * fields are taken over through the inherited copy method.
     */
    public static Area from( Area item )
    {
        Area result = new Area();
        if( item != null )
        {
            result.copy( item );
        }
        return result;
    }
}
