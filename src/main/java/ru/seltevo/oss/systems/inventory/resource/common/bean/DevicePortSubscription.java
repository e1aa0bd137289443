/*
 * Subscriber's claim on one device port for a time period. Each setter returns this, so an
 * instance can be filled in one chained expression such as new
 * DevicePortSubscription().setId(1).setDeviceId(5).setPortId(2).
 */
package ru.seltevo.oss.systems.inventory.resource.common.bean;

import java.util.Date;

import ru.seltevo.common.model.Id;

/**
 * Подписка на порт устройства на период.
 */
public class DevicePortSubscription
    extends Id
{
    /**
     * Device and port together identify the port; both stay 0 until they are set.
     */
    private int deviceId;
    private int portId;
    /**
     * The period is bounded by dateFrom and dateTo; the setters do not check that dateFrom is
     * before dateTo and accept null.
     */
    private Date dateFrom;
    private Date dateTo;
    private int subscriberId;
    /**
     * Subscriber title stored alongside the subscriber id, kept in the bean ready for display.
     */
    private String subscriberTitle;

    /**
     * Narrows the inherited setter's return type, so setId can start a chain that continues with
     * this class's setters.
     */
    @Override
    public DevicePortSubscription setId( int id )
    {
        super.setId( id );
        return this;
    }

    public int getDeviceId()
    {
        return deviceId;
    }

    public DevicePortSubscription setDeviceId( int deviceId )
    {
        this.deviceId = deviceId;
        return this;
    }

    public int getPortId()
    {
        return portId;
    }

    public DevicePortSubscription setPortId( int portId )
    {
        this.portId = portId;
        return this;
    }

    public Date getDateFrom()
    {
        return dateFrom;
    }

    public DevicePortSubscription setDateFrom( Date dateFrom )
    {
        this.dateFrom = dateFrom;
        return this;
    }

    public Date getDateTo()
    {
        return dateTo;
    }

    public DevicePortSubscription setDateTo( Date dateTo )
    {
        this.dateTo = dateTo;
        return this;
    }

    public int getSubscriberId()
    {
        return subscriberId;
    }

    public DevicePortSubscription setSubscriberId( int subscriberId )
    {
        this.subscriberId = subscriberId;
        return this;
    }

    public String getSubscriberTitle()
    {
        return subscriberTitle;
    }

    public DevicePortSubscription setSubscriberTitle( String subscriberTitle )
    {
        this.subscriberTitle = subscriberTitle;
        return this;
    }
}
