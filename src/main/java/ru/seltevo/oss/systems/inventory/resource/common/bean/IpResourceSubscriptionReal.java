/*
 * Addresses actually issued to a subscriber over a period, stored as start and end bytes with
 * dates and subscriber details. Unlike IpResourceSubscription, it has no field for the resource
 * id.
 */
package ru.seltevo.oss.systems.inventory.resource.common.bean;

import java.util.Date;

import ru.seltevo.common.model.Id;

/**
 * Фактически выданные подписчику адреса.
 */
public class IpResourceSubscriptionReal
    extends Id
{
    /**
     * Address bytes are stored by reference through the chained setters, without copying.
     */
    private byte[] addressFrom;
    private byte[] addressTo;
    private Date dateFrom;
    private Date dateTo;
    private int subscriberId;
    /**
     * Subscriber title kept next to the subscriber id for display.
     */
    private String subscriberTitle;

    /**
     * Narrows the return type so chained setters keep the IpResourceSubscriptionReal type.
     */
    @Override
    public IpResourceSubscriptionReal setId( int id )
    {
        super.setId( id );
        return this;
    }

    public byte[] getAddressFrom()
    {
        return addressFrom;
    }

    public IpResourceSubscriptionReal setAddressFrom( byte[] addressFrom )
    {
        this.addressFrom = addressFrom;
        return this;
    }

    public byte[] getAddressTo()
    {
        return addressTo;
    }

    public IpResourceSubscriptionReal setAddressTo( byte[] addressTo )
    {
        this.addressTo = addressTo;
        return this;
    }

    public Date getDateFrom()
    {
        return dateFrom;
    }

    public IpResourceSubscriptionReal setDateFrom( Date dateFrom )
    {
        this.dateFrom = dateFrom;
        return this;
    }

    public Date getDateTo()
    {
        return dateTo;
    }

    public IpResourceSubscriptionReal setDateTo( Date dateTo )
    {
        this.dateTo = dateTo;
        return this;
    }

    public int getSubscriberId()
    {
        return subscriberId;
    }

    public IpResourceSubscriptionReal setSubscriberId( int subscriberId )
    {
        this.subscriberId = subscriberId;
        return this;
    }

    public String getSubscriberTitle()
    {
        return subscriberTitle;
    }

    public IpResourceSubscriptionReal setSubscriberTitle( String subscriberTitle )
    {
        this.subscriberTitle = subscriberTitle;
        return this;
    }
}
