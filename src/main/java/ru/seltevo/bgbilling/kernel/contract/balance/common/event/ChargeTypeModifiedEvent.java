/*
 * A change notice for a charge type, passing the module id, user id and the old and new ChargeType
 * to DirectoryItemModifiedEvent; @XmlRootElement lets JAXB marshal it.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.common.event;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ChargeType;
import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItemModifiedEvent;
import ru.seltevo.common.SerialUtils;

/**
 * Изменён тип расхода.
 */
@XmlRootElement
public class ChargeTypeModifiedEvent
    extends DirectoryItemModifiedEvent<ChargeType>
{
    /**
     * Computed from the class by SerialUtils instead of written as a literal.
     */
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( ChargeTypeModifiedEvent.class );

    /**
     * JAXB needs this no-arg constructor to create the event when unmarshalling.
     */
    protected ChargeTypeModifiedEvent()
    {
    }

    public ChargeTypeModifiedEvent( int moduleId, int userId, ChargeType oldItem, ChargeType newItem )
    {
        super( moduleId, userId, oldItem, newItem );
    }
}
