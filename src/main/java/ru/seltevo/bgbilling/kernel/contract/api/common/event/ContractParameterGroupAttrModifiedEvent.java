/*
 * Event holding the old and new descriptions of a contract parameter, passed to
 * DirectoryItemModifiedEvent with the acting user's id.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.event;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterGroupAttr;
import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItemModifiedEvent;
import ru.seltevo.common.SerialUtils;

/**
 * Изменён параметр договора.
 */
@XmlRootElement
public class ContractParameterGroupAttrModifiedEvent
    extends DirectoryItemModifiedEvent<ContractParameterGroupAttr>
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( ContractParameterGroupAttrModifiedEvent.class );

    protected ContractParameterGroupAttrModifiedEvent()
    {
    }

    public ContractParameterGroupAttrModifiedEvent( int userId, ContractParameterGroupAttr oldItem, ContractParameterGroupAttr newItem )
    {
        // The module id is fixed at 0, so callers supply only the user and the two items.
        super( 0, userId, oldItem, newItem );
    }
}
