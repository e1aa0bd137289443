/*
 * Bean for one port of a device, keyed by device id and port number, with a title, an integer
 * status, a comment and the port's subscriptions. None of the setters validate input.
 */
package ru.seltevo.oss.systems.inventory.resource.common.bean;

import java.util.List;

/**
 * Интерфейс (порт) устройства: status 0 - резерв, 1 - активен.
 */
public class DeviceInterface
{
    private int deviceId;
    private int port;
    private String title;
    /**
     * Stored as a raw int; the setter accepts any value, including codes other than those listed
     * in the class comment.
     */
    private int status;
    private String comment;
    /**
     * Subscriptions on this port, held as DevicePortSubscription objects; the list is null until
     * set and is stored by reference.
     */
    private List<DevicePortSubscription> subscriptionList;

    public int getDeviceId()
    {
        return deviceId;
    }

    public void setDeviceId( int deviceId )
    {
        this.deviceId = deviceId;
    }

    public int getPort()
    {
        return port;
    }

    public void setPort( int port )
    {
        this.port = port;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle( String title )
    {
        this.title = title;
    }

    public int getStatus()
    {
        return status;
    }

    public void setStatus( int status )
    {
        this.status = status;
    }

    public String getComment()
    {
        return comment;
    }

    public void setComment( String comment )
    {
        this.comment = comment;
    }

    public List<DevicePortSubscription> getSubscriptionList()
    {
        return subscriptionList;
    }

    public void setSubscriptionList( List<DevicePortSubscription> subscriptionList )
    {
        this.subscriptionList = subscriptionList;
    }
}
