/*
 * One subscriber's claim on a single phone number of a phone resource over a period, with chaining
 * setters.
 */
package ru.seltevo.oss.systems.inventory.resource.common.bean;

import java.util.Date;

import ru.seltevo.common.model.Id;

/**
 * Подписка на номер ресурса телефонных номеров.
 */
public class PhoneResourceSubscription
    extends Id
{
    /**
     * Field name kept as written; it holds the owning phone resource id.
     */
    private int phoneResourseId;
    /**
     * A single number, not a range, stored as a long in the same form as PhoneResource bounds.
     */
    private long phone;
    private Date dateFrom;
    private Date dateTo;
    private int subscriberId;
    private String subscriberTitle;

    /**
     * Narrows the return type so chained setters keep the PhoneResourceSubscription type.
     */
    @Override
    public PhoneResourceSubscription setId( int id )
    {
        super.setId( id );
        return this;
    }

    public int getPhoneResourseId()
    {
        return phoneResourseId;
    }

    public PhoneResourceSubscription setPhoneResourseId( int phoneResourseId )
    {
        this.phoneResourseId = phoneResourseId;
        return this;
    }

    public long getPhone()
    {
        return phone;
    }

    public PhoneResourceSubscription setPhone( long phone )
    {
        this.phone = phone;
        return this;
    }

    public Date getDateFrom()
    {
        return dateFrom;
    }

    public PhoneResourceSubscription setDateFrom( Date dateFrom )
    {
        this.dateFrom = dateFrom;
        return this;
    }

    public Date getDateTo()
    {
        return dateTo;
    }

    public PhoneResourceSubscription setDateTo( Date dateTo )
    {
        this.dateTo = dateTo;
        return this;
    }

    public int getSubscriberId()
    {
        return subscriberId;
    }

    public PhoneResourceSubscription setSubscriberId( int subscriberId )
    {
        this.subscriberId = subscriberId;
        return this;
    }

    public String getSubscriberTitle()
    {
        return subscriberTitle;
    }

    public PhoneResourceSubscription setSubscriberTitle( String subscriberTitle )
    {
        this.subscriberTitle = subscriberTitle;
        return this;
    }
}
