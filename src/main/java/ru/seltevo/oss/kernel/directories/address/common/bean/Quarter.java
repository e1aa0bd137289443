package ru.seltevo.oss.kernel.directories.address.common.bean;

import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItem;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.oss.kernel.directories.address.common.event.QuarterModifiedEvent;
import ru.seltevo.oss.kernel.directories.address.common.service.AddressService;

@DirectoryItem( eventClass = QuarterModifiedEvent.class, serviceClass = AddressService.class )
public class Quarter
    extends AddressCityItem
{
    /**
     * These overrides only narrow the return type to Quarter, so chained setters keep the subclass
     * type. The values are stored by the superclass.
     */
    @Override
    public Quarter setCity( IdTitle city )
    {
        super.setCity( city );
        return this;
    }

    @Override
    public Quarter setCityId( int cityId )
    {
        super.setCityId( cityId );
        return this;
    }

    @Override
    public Quarter setId( int id )
    {
        super.setId( id );
        return this;
    }

    @Override
    public Quarter setTitle( String title )
    {
        super.setTitle( title );
        return this;
    }

    @Override
    public Quarter setTitlePrefix( String titlePrefix )
    {
        super.setTitlePrefix( titlePrefix );
        return this;
    }

    @Override
    public Quarter setTitleSuffix( String titleSuffix )
    {
        super.setTitleSuffix( titleSuffix );
        return this;
    }

    /**
     * Always returns a new instance. A null argument gives an empty Quarter; otherwise only what
     * copy transfers is carried over.
     */
    public static Quarter from( Quarter item )
    {
        Quarter result = new Quarter();
        if( item != null )
        {
            result.copy( item );
        }
        return result;
    }
}
