/*
 * A change notice for a reserve type, passing the module id, user id and the old and new
 * ReserveType to DirectoryItemModifiedEvent; @XmlRootElement lets JAXB marshal it.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.common.event;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ReserveType;
import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItemModifiedEvent;
import ru.seltevo.common.SerialUtils;

/**
 * Изменён тип резерва.
 */
@XmlRootElement
public class ReserveTypeModifiedEvent
    extends DirectoryItemModifiedEvent<ReserveType>
{
    /**
     * Computed from the class by SerialUtils instead of written as a literal.
     */
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( ReserveTypeModifiedEvent.class );

    /**
     * JAXB needs this no-arg constructor to create the event when unmarshalling.
     */
    protected ReserveTypeModifiedEvent()
    {
    }

    public ReserveTypeModifiedEvent( int moduleId, int userId, ReserveType oldItem, ReserveType newItem )
    {
        super( moduleId, userId, oldItem, newItem );
    }
}
