/*
 * Event asking for an address to be taken from any of the given IP resource categories for one
 * connection, which connectionId identifies. The contract id goes to Event, with -1 where the
 * change events pass a user id.
 */
package ru.seltevo.oss.systems.inventory.resource.common.event;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Date;
import java.util.Set;

import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.common.SerialUtils;

/**
 * Запрос на динамическое занятие адреса из категорий IP-ресурсов на время соединения.
 */
@XmlRootElement
public class IpResourceSubscribeEvent
    extends Event
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( IpResourceSubscribeEvent.class );

    private int subscriberType;
    private String subscriberTitle;
    /**
     * The set is stored by reference, not copied, so changes the sender makes afterwards reach
     * this event.
     */
    private Set<Integer> categorieIds;
    private long connectionId;
    /**
     * Address as raw bytes, kept and returned as the same array object.
     */
    private byte[] address;
    private Date timeFrom;

    protected IpResourceSubscribeEvent()
    {
    }

    public IpResourceSubscribeEvent( int moduleId, int subscriberType, int contractId, String subscriberTitle, Set<Integer> categorieIds, long connectionId, byte[] address, Date timeFrom )
    {
        super( moduleId, contractId, -1 );
        this.subscriberType = subscriberType;
        this.subscriberTitle = subscriberTitle;
        this.categorieIds = categorieIds;
        this.connectionId = connectionId;
        this.address = address;
        this.timeFrom = timeFrom;
    }

    public int getSubscriberType()
    {
        return subscriberType;
    }

    public String getSubscriberTitle()
    {
        return subscriberTitle;
    }

    public Set<Integer> getCategorieIds()
    {
        return categorieIds;
    }

    public long getConnectionId()
    {
        return connectionId;
    }

    public byte[] getAddress()
    {
        return address;
    }

    public Date getTimeFrom()
    {
        return timeFrom;
    }
}
