package ru.seltevo.oss.kernel.directories.address.common.bean;

import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItem;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.oss.kernel.directories.address.common.event.StreetModifiedEvent;
import ru.seltevo.oss.kernel.directories.address.common.service.AddressService;

@DirectoryItem( eventClass = StreetModifiedEvent.class, serviceClass = AddressService.class )
public class Street
    extends AddressCityItem
{
    /**
     * These overrides only narrow the return type to Street, so chained setters keep the subclass
     * type. The values are stored by the superclass.
     */
    @Override
    public Street setCity( IdTitle city )
    {
        super.setCity( city );
        return this;
    }

    @Override
    public Street setCityId( int cityId )
    {
        super.setCityId( cityId );
        return this;
    }

    @Override
    public Street setId( int id )
    {
        super.setId( id );
        return this;
    }

    @Override
    public Street setTitle( String title )
    {
        super.setTitle( title );
        return this;
    }

    @Override
    public Street setTitlePrefix( String titlePrefix )
    {
        super.setTitlePrefix( titlePrefix );
        return this;
    }

    @Override
    public Street setTitleSuffix( String titleSuffix )
    {
        super.setTitleSuffix( titleSuffix );
        return this;
    }

    /**
     * Always returns a new instance. A null argument gives an empty Street; otherwise only what
     * copy transfers is carried over.
     */
    public static Street from( Street item )
    {
        Street result = new Street();
        if( item != null )
        {
            result.copy( item );
        }
        return result;
    }
}
