/*
 * One subscriber's claim on an address or address range of an IP resource over a period. Its
 * setters return this for chaining, and IpResourceRange.freeGaps reads its addresses to subtract
 * occupied space.
 */
package ru.seltevo.oss.systems.inventory.resource.common.bean;

import java.util.Date;

import ru.seltevo.common.model.Id;

/**
 * Подписка на адреса IP-ресурса.
 */
public class IpResourceSubscription
    extends Id
{
    /**
     * Field and accessor names are kept as written; they hold the owning IP resource id.
     */
    private int ipResourseId;
    /**
     * freeGaps converts this start address to an unsigned number, so it must not be null when the
     * subscription is passed there.
     */
    private byte[] addressFrom;
    /**
     * May be null; freeGaps then treats the subscription as occupying only addressFrom.
     */
    private byte[] addressTo;
    private Date dateFrom;
    private Date dateTo;
    private int subscriberId;
    private String subscriberTitle;

    /**
     * Narrows the return type so setId can start a setter chain on IpResourceSubscription.
     */
    @Override
    public IpResourceSubscription setId( int id )
    {
        super.setId( id );
        return this;
    }

    public int getIpResourseId()
    {
        return ipResourseId;
    }

    public IpResourceSubscription setIpResourseId( int ipResourseId )
    {
        this.ipResourseId = ipResourseId;
        return this;
    }

    public byte[] getAddressFrom()
    {
        return addressFrom;
    }

    public IpResourceSubscription setAddressFrom( byte[] addressFrom )
    {
        this.addressFrom = addressFrom;
        return this;
    }

    public byte[] getAddressTo()
    {
        return addressTo;
    }

    public IpResourceSubscription setAddressTo( byte[] addressTo )
    {
        this.addressTo = addressTo;
        return this;
    }

    public Date getDateFrom()
    {
        return dateFrom;
    }

    public IpResourceSubscription setDateFrom( Date dateFrom )
    {
        this.dateFrom = dateFrom;
        return this;
    }

    public Date getDateTo()
    {
        return dateTo;
    }

    public IpResourceSubscription setDateTo( Date dateTo )
    {
        this.dateTo = dateTo;
        return this;
    }

    public int getSubscriberId()
    {
        return subscriberId;
    }

    public IpResourceSubscription setSubscriberId( int subscriberId )
    {
        this.subscriberId = subscriberId;
        return this;
    }

    public String getSubscriberTitle()
    {
        return subscriberTitle;
    }

    public IpResourceSubscription setSubscriberTitle( String subscriberTitle )
    {
        this.subscriberTitle = subscriberTitle;
        return this;
    }
}
