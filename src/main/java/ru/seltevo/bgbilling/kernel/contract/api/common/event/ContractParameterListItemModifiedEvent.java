/*
 * Event holding the old and new values of a list-parameter entry. Unlike the group events, the
 * caller chooses the module id, which is passed on with the user id and both items.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.event;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterListItem;
import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItemModifiedEvent;
import ru.seltevo.common.SerialUtils;

/**
 * Изменено значение списка параметра договора.
 */
@XmlRootElement
public class ContractParameterListItemModifiedEvent
    extends DirectoryItemModifiedEvent<ContractParameterListItem>
{
    /**
     * The serial id is derived by SerialUtils from the class object.
     */
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( ContractParameterListItemModifiedEvent.class );

    protected ContractParameterListItemModifiedEvent()
    {
    }

    public ContractParameterListItemModifiedEvent( int moduleId, int userId, ContractParameterListItem oldItem, ContractParameterListItem newItem )
    {
        // All four arguments reach DirectoryItemModifiedEvent unchanged and in the same order.
        super( moduleId, userId, oldItem, newItem );
    }
}
