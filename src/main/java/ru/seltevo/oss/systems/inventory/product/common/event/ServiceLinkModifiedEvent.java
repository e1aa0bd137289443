/*
 * Event announcing that the service links of one product spec changed, carrying the module, the
 * user and that spec id.
 */
package ru.seltevo.oss.systems.inventory.product.common.event;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.common.SerialUtils;

/**
 * Изменены услуги, предоставляемые по спецификации продукта.
 */
@XmlRootElement
public class ServiceLinkModifiedEvent
    extends Event
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( ServiceLinkModifiedEvent.class );

    private int productSpecId;

    /**
     * A no-argument constructor is needed by JAXB to rebuild the event from XML.
     */
    protected ServiceLinkModifiedEvent()
    {
    }

    public ServiceLinkModifiedEvent( int moduleId, int userId, int productSpecId )
    {
        // Passes a fixed -1 as the middle argument, so only module, user and spec id vary between
        // such events.
        super( moduleId, -1, userId );
        this.productSpecId = productSpecId;
    }

    public int getProductSpecId()
    {
        return productSpecId;
    }
}
