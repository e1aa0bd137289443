/*
 * Event holding the previous and new state of a contract parameter group, built on
 * DirectoryItemModifiedEvent with the acting user's id.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.event;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterGroup;
import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItemModifiedEvent;
import ru.seltevo.common.SerialUtils;

/**
 * Изменена группа параметров договора.
 */
@XmlRootElement
public class ContractParameterGroupModifiedEvent
    extends DirectoryItemModifiedEvent<ContractParameterGroup>
{
    /**
     * The value comes from SerialUtils for this class rather than from a hand-written constant.
     */
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( ContractParameterGroupModifiedEvent.class );

    protected ContractParameterGroupModifiedEvent()
    {
    }

    public ContractParameterGroupModifiedEvent( int userId, ContractParameterGroup oldItem, ContractParameterGroup newItem )
    {
        // As with parameter descriptions, the module id is always 0 here.
        super( 0, userId, oldItem, newItem );
    }
}
