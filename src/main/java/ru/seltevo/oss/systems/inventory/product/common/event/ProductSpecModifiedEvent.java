/*
 * Event carrying the old and new state of a product spec, tagged with module and user, for the
 * directory mechanism named in ProductSpec's annotation.
 */
package ru.seltevo.oss.systems.inventory.product.common.event;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItemModifiedEvent;
import ru.seltevo.common.SerialUtils;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductSpec;

@XmlRootElement
public class ProductSpecModifiedEvent
    extends DirectoryItemModifiedEvent<ProductSpec>
{
    /**
     * Derived from the class by SerialUtils rather than written as a literal.
     */
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( ProductSpecModifiedEvent.class );

    /**
     * A no-argument constructor is needed by JAXB to rebuild the event from XML.
     */
    protected ProductSpecModifiedEvent()
    {
    }

    public ProductSpecModifiedEvent( int moduleId, int userId, ProductSpec oldItem, ProductSpec newItem )
    {
        super( moduleId, userId, oldItem, newItem );
    }
}
