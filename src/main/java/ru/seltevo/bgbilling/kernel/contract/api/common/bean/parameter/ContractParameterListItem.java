/*
 * One item tied to a parameter id, with id and title from IdTitle and an inUse flag; the
 * DirectoryItem annotation names ContractParameterListItemModifiedEvent as its event class.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter;

import ru.seltevo.bgbilling.kernel.contract.api.common.event.ContractParameterListItemModifiedEvent;
import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItem;
import ru.seltevo.common.model.IdTitle;

@DirectoryItem( eventClass = ContractParameterListItemModifiedEvent.class )
public class ContractParameterListItem extends IdTitle
{
    /**
     * 0 until set; the bean does not check that a parameter with this id exists.
     */
    private int parameterId;
    /**
     * False on a new instance.
     */
    private boolean inUse;

    public ContractParameterListItem()
    {
    }

    @Override
    public ContractParameterListItem setId( int id )
    {
        super.setId( id );
        return this;
    }

    public int getParameterId()
    {
        return parameterId;
    }

    public ContractParameterListItem setParameterId( int parameterId )
    {
        this.parameterId = parameterId;
        return this;
    }

    @Override
    public ContractParameterListItem setTitle( String title )
    {
        super.setTitle( title );
        return this;
    }

    public boolean isInUse()
    {
        return inUse;
    }

    public ContractParameterListItem setInUse( boolean inUse )
    {
        this.inUse = inUse;
        return this;
    }

}
