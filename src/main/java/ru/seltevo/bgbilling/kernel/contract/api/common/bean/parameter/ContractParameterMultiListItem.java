/*
 * Has the same fields and setters as ContractParameterListItem, but it is a separate type with its
 * own event class, ContractParameterMultiListItemModifiedEvent, in the DirectoryItem annotation,
 * so neither class can stand in for the other.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter;

import ru.seltevo.bgbilling.kernel.contract.api.common.event.ContractParameterMultiListItemModifiedEvent;
import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItem;
import ru.seltevo.common.model.IdTitle;

@DirectoryItem( eventClass = ContractParameterMultiListItemModifiedEvent.class )
public class ContractParameterMultiListItem extends IdTitle
{
    /**
     * 0 until set, just as inUse stays false until set; setId and setTitle are overridden only to
     * keep chains typed as this class.
     */
    private int parameterId;
    private boolean inUse;

    public ContractParameterMultiListItem()
    {
    }

    @Override
    public ContractParameterMultiListItem setId( int id )
    {
        super.setId( id );
        return this;
    }

    public int getParameterId()
    {
        return parameterId;
    }

    public ContractParameterMultiListItem setParameterId( int parameterId )
    {
        this.parameterId = parameterId;
        return this;
    }

    @Override
    public ContractParameterMultiListItem setTitle( String title )
    {
        super.setTitle( title );
        return this;
    }

    public boolean isInUse()
    {
        return inUse;
    }

    public ContractParameterMultiListItem setInUse( boolean inUse )
    {
        this.inUse = inUse;
        return this;
    }

}
