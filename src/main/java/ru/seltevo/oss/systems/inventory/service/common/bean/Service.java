/*
 * Plain data holder for one contract service given under a product. It keeps the contract,
 * account, product and service specification ids, a validity interval and a title, plus the id
 * inherited from Id. Every accessor only reads or writes its field with no checks, so any
 * agreement between the ids is left to the code that fills the object.
 */
package ru.seltevo.oss.systems.inventory.service.common.bean;

import java.util.Date;

import ru.seltevo.common.model.Id;

/**
 * Услуга договора, оказываемая по продукту.
 */
public class Service
    extends Id
{
    /**
     * Links that tie the service to its contract, account, product and ServiceSpec; each is 0
     * until set.
     */
    private int contractId;
    private int accountId;
    private int productId;
    private int serviceSpecId;
    /**
     * Both bounds are stored as the given Date references, without a copy and without a check that
     * timeFrom comes before timeTo; either may be null.
     */
    private Date timeFrom;
    private Date timeTo;
    private short deviceState;
    private String title;

    public int getContractId()
    {
        return contractId;
    }

    public void setContractId( int contractId )
    {
        this.contractId = contractId;
    }

    public int getAccountId()
    {
        return accountId;
    }

    public void setAccountId( int accountId )
    {
        this.accountId = accountId;
    }

    public int getProductId()
    {
        return productId;
    }

    public void setProductId( int productId )
    {
        this.productId = productId;
    }

    public int getServiceSpecId()
    {
        return serviceSpecId;
    }

    public void setServiceSpecId( int serviceSpecId )
    {
        this.serviceSpecId = serviceSpecId;
    }

    public Date getTimeFrom()
    {
        return timeFrom;
    }

    public void setTimeFrom( Date timeFrom )
    {
        this.timeFrom = timeFrom;
    }

    public Date getTimeTo()
    {
        return timeTo;
    }

    public void setTimeTo( Date timeTo )
    {
        this.timeTo = timeTo;
    }

    public short getDeviceState()
    {
        return deviceState;
    }

    public void setDeviceState( short deviceState )
    {
        this.deviceState = deviceState;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle( String title )
    {
        this.title = title;
    }
}
