/*
 * Describes one validity period of a contract product, together with the moment it was prolonged.
 * ProductDao.periodList fills these from inv_product_period, ordered by start and then by id.
 * Setters return this for chaining.
 */
package ru.seltevo.oss.systems.inventory.product.common.bean;

import java.util.Date;

import ru.seltevo.common.model.Id;

/**
 * Период действия продукта (с продлениями).
 */
public class ProductPeriod
    extends Id
{
    /**
     * productId and contractId are the two keys periodList filters on, so both must be set for a
     * period to be found.
     */
    private int productId;
    private int productSpecId;
    private int contractId;
    private Date timeFrom;
    private Date timeTo;
    /**
     * Kept apart from timeFrom and timeTo. periodList fills it from its own column.
     */
    private Date prolongationTime;

    /**
     * Overridden only to narrow the return type so setId can start a chain.
     */
    @Override
    public ProductPeriod setId( int id )
    {
        super.setId( id );
        return this;
    }

    public int getProductId()
    {
        return productId;
    }

    public ProductPeriod setProductId( int productId )
    {
        this.productId = productId;
        return this;
    }

    public int getProductSpecId()
    {
        return productSpecId;
    }

    public ProductPeriod setProductSpecId( int productSpecId )
    {
        this.productSpecId = productSpecId;
        return this;
    }

    public int getContractId()
    {
        return contractId;
    }

    public ProductPeriod setContractId( int contractId )
    {
        this.contractId = contractId;
        return this;
    }

    public Date getTimeFrom()
    {
        return timeFrom;
    }

    public ProductPeriod setTimeFrom( Date timeFrom )
    {
        this.timeFrom = timeFrom;
        return this;
    }

    public Date getTimeTo()
    {
        return timeTo;
    }

    public ProductPeriod setTimeTo( Date timeTo )
    {
        this.timeTo = timeTo;
        return this;
    }

    public Date getProlongationTime()
    {
        return prolongationTime;
    }

    public ProductPeriod setProlongationTime( Date prolongationTime )
    {
        this.prolongationTime = prolongationTime;
        return this;
    }
}
