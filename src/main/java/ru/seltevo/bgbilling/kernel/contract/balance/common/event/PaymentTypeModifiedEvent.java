/*
 * A change notice for a payment type, passing the module id, user id and the old and new
 * PaymentType to DirectoryItemModifiedEvent; @XmlRootElement lets JAXB marshal it.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.common.event;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.PaymentType;
import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItemModifiedEvent;
import ru.seltevo.common.SerialUtils;

/**
 * Изменён тип платежа.
 */
@XmlRootElement
public class PaymentTypeModifiedEvent
    extends DirectoryItemModifiedEvent<PaymentType>
{
    /**
     * Computed from the class by SerialUtils instead of written as a literal.
     */
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( PaymentTypeModifiedEvent.class );

    /**
     * JAXB needs this no-arg constructor to create the event when unmarshalling.
     */
    protected PaymentTypeModifiedEvent()
    {
    }

    public PaymentTypeModifiedEvent( int moduleId, int userId, PaymentType oldItem, PaymentType newItem )
    {
        super( moduleId, userId, oldItem, newItem );
    }
}
