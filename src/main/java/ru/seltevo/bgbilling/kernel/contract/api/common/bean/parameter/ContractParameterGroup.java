/*
 * A named group of contract parameter attributes: id and title come from IdTitle, and the list of
 * ContractParameterGroupAttr is held here. The DirectoryItem annotation names
 * ContractParameterGroupModifiedEvent as its event class, and setId and setTitle are overridden
 * only to return this type for chaining.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter;

import ru.seltevo.bgbilling.kernel.contract.api.common.event.ContractParameterGroupModifiedEvent;
import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItem;
import java.util.List;
import ru.seltevo.common.model.IdTitle;

@DirectoryItem( eventClass = ContractParameterGroupModifiedEvent.class )
public class ContractParameterGroup extends IdTitle
{
    /**
     * Null until set, and stored by reference rather than copied.
     */
    private List<ContractParameterGroupAttr> attributeList;

    public ContractParameterGroup()
    {
    }

    @Override
    public ContractParameterGroup setId( int id )
    {
        super.setId( id );
        return this;
    }

    @Override
    public ContractParameterGroup setTitle( String title )
    {
        super.setTitle( title );
        return this;
    }

    public List<ContractParameterGroupAttr> getAttributeList()
    {
        return attributeList;
    }

    public ContractParameterGroup setAttributeList( List<ContractParameterGroupAttr> attributeList )
    {
        this.attributeList = attributeList;
        return this;
    }

}
