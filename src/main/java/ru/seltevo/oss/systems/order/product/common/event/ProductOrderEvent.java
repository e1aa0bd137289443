/*
 * Event that carries a product order of a given type to handlers, with the spec, activation mode
 * and the old and new product. Handlers answer through the same object. reject clears process and
 * stores a message, and setNewProduct swaps the new product. The answer is therefore read back
 * from isProcess, getMessage and getNewProduct rather than from the values passed in.
 */
package ru.seltevo.oss.systems.order.product.common.event;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.common.SerialUtils;
import ru.seltevo.oss.systems.inventory.product.common.bean.Product;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductSpec;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductSpecActivationMode;

/**
 * Заказ по продукту (type: 1 - активация, 2 - деактивация, 3 - повторная активация), отправляемый обработчикам
 * до записи. Обработчик может отказать (process = false с сообщением) или заменить новый продукт.
 */
@XmlRootElement
public class ProductOrderEvent
    extends Event
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( ProductOrderEvent.class );

    private int type;
    private boolean customer;
    private ProductSpec productSpec;
    private ProductSpecActivationMode activationMode;
    private Product oldProduct;
    private Product newProduct;
    private boolean sync;
    /**
     * Starts as the constructor's process flag; only reject sets it to false, and nothing in the
     * class sets it back to true.
     */
    private boolean process;
    /**
     * Null until reject is called.
     */
    private String message;

    protected ProductOrderEvent()
    {
    }

    public ProductOrderEvent( int type, int contractId, int userId, boolean customer, ProductSpec productSpec,
                              ProductSpecActivationMode activationMode, Product oldProduct, Product newProduct, boolean sync, boolean process )
    {
        // The module id comes from the spec; with a null productSpec the event is filed under
        // module 0 instead of failing.
        super( productSpec != null ? productSpec.getModuleId() : 0, contractId, userId );
        this.type = type;
        this.customer = customer;
        this.productSpec = productSpec;
        this.activationMode = activationMode;
        this.oldProduct = oldProduct;
        this.newProduct = newProduct;
        this.sync = sync;
        this.process = process;
    }

    public int getType()
    {
        return type;
    }

    public boolean isCustomer()
    {
        return customer;
    }

    public ProductSpec getProductSpec()
    {
        return productSpec;
    }

    public ProductSpecActivationMode getActivationMode()
    {
        return activationMode;
    }

    public Product getOldProduct()
    {
        return oldProduct;
    }

    public Product getNewProduct()
    {
        return newProduct;
    }

    /**
     * Besides reject, the only mutator; type, spec, mode and oldProduct stay as constructed.
     */
    public void setNewProduct( Product newProduct )
    {
        this.newProduct = newProduct;
    }

    public boolean isSync()
    {
        return sync;
    }

    public boolean isProcess()
    {
        return process;
    }

    /**
     * Отказ в обработке заказа с сообщением для пользователя.
     */
    public void reject( String message )
    {
        this.process = false;
        this.message = message;
    }

    public String getMessage()
    {
        return message;
    }
}
