/*
 * Event raised with the ids of a contract product that has been deactivated. productId,
 * productSpecId and accountId are kept here, while the module, contract and user ids go to the
 * Event base. There are no setters, so all values are fixed at construction.
 */
package ru.seltevo.oss.systems.order.product.common.event;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.common.SerialUtils;

/**
 * Продукт договора деактивирован.
 */
@XmlRootElement
public class ProductDeactivatedEvent
    extends Event
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( ProductDeactivatedEvent.class );

    private int productId;
    private int productSpecId;
    private int accountId;

    protected ProductDeactivatedEvent()
    {
    }

    public ProductDeactivatedEvent( int productId, int productSpecId, int accountId, int contractId, int userId, int moduleId )
    {
        // The argument order differs from this constructor's: moduleId comes last here but first
        // in the super call.
        super( moduleId, contractId, userId );
        this.productId = productId;
        this.productSpecId = productSpecId;
        this.accountId = accountId;
    }

    public int getProductId()
    {
        return productId;
    }

    public int getProductSpecId()
    {
        return productSpecId;
    }

    public int getAccountId()
    {
        return accountId;
    }
}
