/*
 * Event releasing one address of an IP resource held for a connection, the counterpart of
 * IpResourceSubscribeEvent: it names one resource id and the address instead of categories, and
 * carries an end time instead of a start time. The contract id goes to Event, with -1 in the user
 * slot.
 */
package ru.seltevo.oss.systems.inventory.resource.common.event;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Date;

import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.common.SerialUtils;

/**
 * Освобождение динамически занятого адреса по окончании соединения.
 */
@XmlRootElement
public class IpResourceUnsubscribeEvent
    extends Event
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( IpResourceUnsubscribeEvent.class );

    private int subscriberType;
    private int ipResourceId;
    private long connectionId;
    private byte[] address;
    private Date timeTo;

    protected IpResourceUnsubscribeEvent()
    {
    }

    /**
     * The address array and the Date are stored as passed, not copied.
     */
    public IpResourceUnsubscribeEvent( int moduleId, int subscriberType, int contractId, int ipResourceId, long connectionId, byte[] address, Date timeTo )
    {
        super( moduleId, contractId, -1 );
        this.subscriberType = subscriberType;
        this.ipResourceId = ipResourceId;
        this.connectionId = connectionId;
        this.address = address;
        this.timeTo = timeTo;
    }

    public int getSubscriberType()
    {
        return subscriberType;
    }

    public int getIpResourceId()
    {
        return ipResourceId;
    }

    public long getConnectionId()
    {
        return connectionId;
    }

    public byte[] getAddress()
    {
        return address;
    }

    public Date getTimeTo()
    {
        return timeTo;
    }
}
