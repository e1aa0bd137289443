/*
 * Links a product spec to a service spec for a date range, with a comment. Setters return void and
 * setId is not overridden, so the bean is filled one call at a time.
 */
package ru.seltevo.oss.systems.inventory.product.common.bean;

import java.util.Date;

import ru.seltevo.common.model.Id;

/**
 * Услуга, предоставляемая по спецификации продукта в заданный период.
 */
public class ProductSpecServiceLink
    extends Id
{
    /**
     * Both ids are plain ints, so an unset link reads 0 for them rather than null.
     */
    private int productSpecId;
    private int serviceSpecId;
    private Date dateFrom;
    private Date dateTo;
    private String comment;

    public int getProductSpecId()
    {
        return productSpecId;
    }

    public void setProductSpecId( int productSpecId )
    {
        this.productSpecId = productSpecId;
    }

    public int getServiceSpecId()
    {
        return serviceSpecId;
    }

    public void setServiceSpecId( int serviceSpecId )
    {
        this.serviceSpecId = serviceSpecId;
    }

    public Date getDateFrom()
    {
        return dateFrom;
    }

    public void setDateFrom( Date dateFrom )
    {
        this.dateFrom = dateFrom;
    }

    public Date getDateTo()
    {
        return dateTo;
    }

    public void setDateTo( Date dateTo )
    {
        this.dateTo = dateTo;
    }

    public String getComment()
    {
        return comment;
    }

    public void setComment( String comment )
    {
        this.comment = comment;
    }
}
