/*
 * Couples one activation mode of a product spec with the price asked for it in an offering.
 */
package ru.seltevo.oss.systems.inventory.product.common.bean;

import java.math.BigDecimal;

/**
 * Режим активации в предложении продукта с ценой.
 */
public class ProductOfferingActivationMode
{
    private ProductSpecActivationMode activationMode;
    private BigDecimal price;

    /**
     * Leaves both fields null. The two-argument constructor below sets them at once.
     */
    public ProductOfferingActivationMode()
    {
    }

    public ProductSpecActivationMode getActivationMode()
    {
        return activationMode;
    }

    /**
     * Unlike most beans here, these setters return void and cannot be chained.
     */
    public void setActivationMode( ProductSpecActivationMode activationMode )
    {
        this.activationMode = activationMode;
    }

    public BigDecimal getPrice()
    {
        return price;
    }

    public void setPrice( BigDecimal price )
    {
        this.price = price;
    }

    public ProductOfferingActivationMode( ProductSpecActivationMode activationMode, BigDecimal price )
    {
        this.activationMode = activationMode;
        this.price = price;
    }
}
