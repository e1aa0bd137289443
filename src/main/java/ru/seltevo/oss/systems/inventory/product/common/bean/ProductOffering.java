/*
 * Pairs a product spec with the activation modes offered for it, each with a price. It also holds
 * a flag telling whether the offering is available and a message. Setters return this for
 * chaining.
 */
package ru.seltevo.oss.systems.inventory.product.common.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * Предложение продукта договору: спецификация, доступные режимы активации и доступность.
 */
public class ProductOffering
{
    private ProductSpec productSpec;
    /**
     * Starts as an empty list, so callers can add to it directly. The getter hands out this same
     * list, and the setter replaces the list object.
     */
    private List<ProductOfferingActivationMode> activationModeList = new ArrayList<>();
    private boolean enable;
    private String message;

    public ProductSpec getProductSpec()
    {
        return productSpec;
    }

    public ProductOffering setProductSpec( ProductSpec productSpec )
    {
        this.productSpec = productSpec;
        return this;
    }

    public List<ProductOfferingActivationMode> getActivationModeList()
    {
        return activationModeList;
    }

    public ProductOffering setActivationModeList( List<ProductOfferingActivationMode> activationModeList )
    {
        this.activationModeList = activationModeList;
        return this;
    }

    public boolean isEnable()
    {
        return enable;
    }

    public ProductOffering setEnable( boolean enable )
    {
        this.enable = enable;
        return this;
    }

    public String getMessage()
    {
        return message;
    }

    public ProductOffering setMessage( String message )
    {
        this.message = message;
        return this;
    }
}
