/*
 * Event holding the old and new values of a multi-list parameter entry. The module id, user id and
 * both items come from the caller and go straight to DirectoryItemModifiedEvent.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.event;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterMultiListItem;
import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItemModifiedEvent;
import ru.seltevo.common.SerialUtils;

/**
 * Изменено значение мультисписка параметра договора.
 */
@XmlRootElement
public class ContractParameterMultiListItemModifiedEvent
    extends DirectoryItemModifiedEvent<ContractParameterMultiListItem>
{
    /**
     * Computed from the class by SerialUtils, so it is not a fixed literal in the source.
     */
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( ContractParameterMultiListItemModifiedEvent.class );

    protected ContractParameterMultiListItemModifiedEvent()
    {
    }

    public ContractParameterMultiListItemModifiedEvent( int moduleId, int userId, ContractParameterMultiListItem oldItem, ContractParameterMultiListItem newItem )
    {
        // No argument is altered or checked here; a null oldItem or newItem is passed on as given.
        super( moduleId, userId, oldItem, newItem );
    }
}
