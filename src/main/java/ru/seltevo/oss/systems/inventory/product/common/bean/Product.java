/*
 * Holds one contract product: the spec and activation mode it uses, its validity window, its
 * activation and deactivation moments, the user and a device state. ProductDao builds it from a
 * row and writes it back, and ProductService carries it over the web service. Every setter returns
 * this, so a record can be built in one chain. clone gives a separate Product bean.
 */
package ru.seltevo.oss.systems.inventory.product.common.bean;

import java.util.Date;

import ru.seltevo.common.model.Id;

/**
 * Продукт договора: спецификация, режим активации и период действия.
 */
public class Product
    extends Id
    implements Cloneable
{
    /**
     * ProductDao.get matches this together with id, so a product is only found under the contract
     * that owns it.
     */
    private int contractId;
    /**
     * ProductDao.list compares this with its accountId argument unless that argument is 0 or less.
     */
    private int accountId;
    private int productSpecId;
    private int activationModeId;
    /**
     * timeFrom and timeTo bound the product in ProductDao.list. A null timeTo counts there as an
     * open end. When needNonActive is false, a product whose timeFrom is not before timeTo is left
     * out.
     */
    private Date timeFrom;
    private Date timeTo;
    private Date activationTime;
    private Date deactivationTime;
    private int userId;
    private short deviceState;
    /**
     * Starts as an empty string rather than null. ProductDao also stores an empty string when the
     * comment is null.
     */
    private String comment = "";

    /**
     * Overridden only to narrow the return type to Product, so setId can open a setter chain.
     */
    @Override
    public Product setId( int id )
    {
        super.setId( id );
        return this;
    }

    public int getContractId()
    {
        return contractId;
    }

    public Product setContractId( int contractId )
    {
        this.contractId = contractId;
        return this;
    }

    public int getAccountId()
    {
        return accountId;
    }

    public Product setAccountId( int accountId )
    {
        this.accountId = accountId;
        return this;
    }

    public int getProductSpecId()
    {
        return productSpecId;
    }

    public Product setProductSpecId( int productSpecId )
    {
        this.productSpecId = productSpecId;
        return this;
    }

    public int getActivationModeId()
    {
        return activationModeId;
    }

    public Product setActivationModeId( int activationModeId )
    {
        this.activationModeId = activationModeId;
        return this;
    }

    public Date getTimeFrom()
    {
        return timeFrom;
    }

    public Product setTimeFrom( Date timeFrom )
    {
        this.timeFrom = timeFrom;
        return this;
    }

    public Date getTimeTo()
    {
        return timeTo;
    }

    public Product setTimeTo( Date timeTo )
    {
        this.timeTo = timeTo;
        return this;
    }

    public Date getActivationTime()
    {
        return activationTime;
    }

    public Product setActivationTime( Date activationTime )
    {
        this.activationTime = activationTime;
        return this;
    }

    public Date getDeactivationTime()
    {
        return deactivationTime;
    }

    public Product setDeactivationTime( Date deactivationTime )
    {
        this.deactivationTime = deactivationTime;
        return this;
    }

    public int getUserId()
    {
        return userId;
    }

    public Product setUserId( int userId )
    {
        this.userId = userId;
        return this;
    }

    public short getDeviceState()
    {
        return deviceState;
    }

    public Product setDeviceState( short deviceState )
    {
        this.deviceState = deviceState;
        return this;
    }

    public String getComment()
    {
        return comment;
    }

    public Product setComment( String comment )
    {
        this.comment = comment;
        return this;
    }

    /**
     * Relies on the superclass clone. Because this class implements Cloneable, the checked
     * exception is not expected; it is rethrown as IllegalStateException rather than declared.
     */
    @Override
    public Product clone()
    {
        try
        {
            return (Product)super.clone();
        }
        catch( CloneNotSupportedException ex )
        {
            throw new IllegalStateException( ex );
        }
    }
}
