/*
 * Event holding the old and new versions of a contract group; the constructor passes the module
 * id, user id and both items unchanged to DirectoryItemModifiedEvent.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.event;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractGroup;
import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItemModifiedEvent;
import ru.seltevo.common.SerialUtils;

/**
 * Изменена группа договоров.
 */
@XmlRootElement
public class ContractGroupModifiedEvent
    extends DirectoryItemModifiedEvent<ContractGroup>
{
    /**
     * The serial id is computed by SerialUtils from the class at load time, not written as a
     * literal.
     */
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( ContractGroupModifiedEvent.class );

    protected ContractGroupModifiedEvent()
    {
    }

    public ContractGroupModifiedEvent( int moduleId, int userId, ContractGroup oldItem, ContractGroup newItem )
    {
        super( moduleId, userId, oldItem, newItem );
    }
}
