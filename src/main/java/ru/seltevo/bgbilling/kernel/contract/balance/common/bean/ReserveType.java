/*
 * A reserve type in a directory: IdTitle plus a used flag, linked by @DirectoryItem to
 * ReserveTypeModifiedEvent and ReserveService. The setter overrides narrow the return type to
 * ReserveType for chaining. toString returns the title so the type shows by name in lists.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.common.bean;

import ru.seltevo.bgbilling.kernel.contract.balance.common.event.ReserveTypeModifiedEvent;
import ru.seltevo.bgbilling.kernel.contract.balance.common.service.ReserveService;
import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItem;
import ru.seltevo.common.model.IdTitle;

@DirectoryItem( eventClass = ReserveTypeModifiedEvent.class, serviceClass = ReserveService.class )
public class ReserveType extends IdTitle
{
    /**
     * False until setUsed(true) is called.
     */
    private boolean used;

    public ReserveType()
    {
    }

    @Override
    public ReserveType setId( int id )
    {
        super.setId( id );
        return this;
    }

    @Override
    public ReserveType setTitle( String title )
    {
        super.setTitle( title );
        return this;
    }

    public boolean isUsed()
    {
        return used;
    }

    public ReserveType setUsed( boolean used )
    {
        this.used = used;
        return this;
    }

    @Override
    public String toString()
    {
        return getTitle();
    }
}
