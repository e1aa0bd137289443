/*
 * Event reporting one subscription to an address range of an IP resource: the operation kind in
 * type, the subscriber, the range ends as byte arrays, the date span and the dynamic flag. All
 * values are fixed at construction and there are getters only, so the event changes only through
 * the arrays and dates it shares with its sender.
 */
package ru.seltevo.oss.systems.inventory.resource.common.event;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Date;

import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.common.SerialUtils;

/**
 * Подписка на IP-адреса ресурса: type 1 - занятие, 2 - освобождение; dynamic - динамическая (на время соединения).
 */
@XmlRootElement
public class IpResourceSubscriptionEvent
    extends Event
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( IpResourceSubscriptionEvent.class );

    private short type;
    private int subscriberType;
    private String subscriberTitle;
    private int ipResourceId;
    private long subscriptionId;
    private byte[] addressFrom;
    private byte[] addressTo;
    private Date dateFrom;
    private Date dateTo;
    private boolean dynamic;

    /**
     * Kept for JAXB, which needs a no-arg constructor.
     */
    protected IpResourceSubscriptionEvent()
    {
    }

    /**
     * type comes first here, unlike the other events whose constructors start with moduleId;
     * argument order matters because neighbouring parameters share types (two byte[] then two
     * Date).
     */
    public IpResourceSubscriptionEvent( short type, int moduleId, int subscriberType, int contractId, String subscriberTitle, int ipResourceId, long subscriptionId, byte[] addressFrom, byte[] addressTo, Date dateFrom, Date dateTo, boolean dynamic )
    {
        super( moduleId, contractId, -1 );
        this.type = type;
        this.subscriberType = subscriberType;
        this.subscriberTitle = subscriberTitle;
        this.ipResourceId = ipResourceId;
        this.subscriptionId = subscriptionId;
        this.addressFrom = addressFrom;
        this.addressTo = addressTo;
        this.dateFrom = dateFrom;
        this.dateTo = dateTo;
        this.dynamic = dynamic;
    }

    public short getType()
    {
        return type;
    }

    public int getSubscriberType()
    {
        return subscriberType;
    }

    public String getSubscriberTitle()
    {
        return subscriberTitle;
    }

    public int getIpResourceId()
    {
        return ipResourceId;
    }

    public long getSubscriptionId()
    {
        return subscriptionId;
    }

    public byte[] getAddressFrom()
    {
        return addressFrom;
    }

    public byte[] getAddressTo()
    {
        return addressTo;
    }

    public Date getDateFrom()
    {
        return dateFrom;
    }

    public Date getDateTo()
    {
        return dateTo;
    }

    public boolean isDynamic()
    {
        return dynamic;
    }
}
