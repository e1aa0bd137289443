/*
 * Holds one VLAN subscription record as a mutable bean: the VLAN number and the resource it
 * belongs to, the date span, and who holds it (subscriber type, id and title). Every setter
 * returns this, so a record can be filled in one chained expression such as new
 * VlanResourceSubscription().setId( 3 ).setVlan( 120 ).setSubscriberId( 45 ).
 */
package ru.seltevo.oss.systems.inventory.resource.common.bean;

import java.util.Date;

import ru.seltevo.common.model.Id;

/**
 * Подписка на VLAN ресурса.
 */
public class VlanResourceSubscription
    extends Id
{
    private int vlanResourseId;
    private int vlan;
    /**
     * The date fields keep the caller's Date objects as given, so later changes to those objects
     * show through here.
     */
    private Date dateFrom;
    private Date dateTo;
    private short subscriberType;
    private int subscriberId;
    private String subscriberTitle;

    /**
     * Overridden only to narrow the return type to this class, so a chain that starts with setId
     * can go on to the setters below; the id itself is stored by Id.
     */
    @Override
    public VlanResourceSubscription setId( int id )
    {
        super.setId( id );
        return this;
    }

    public int getVlanResourseId()
    {
        return vlanResourseId;
    }

    public VlanResourceSubscription setVlanResourseId( int vlanResourseId )
    {
        this.vlanResourseId = vlanResourseId;
        return this;
    }

    public int getVlan()
    {
        return vlan;
    }

    public VlanResourceSubscription setVlan( int vlan )
    {
        this.vlan = vlan;
        return this;
    }

    public Date getDateFrom()
    {
        return dateFrom;
    }

    public VlanResourceSubscription setDateFrom( Date dateFrom )
    {
        this.dateFrom = dateFrom;
        return this;
    }

    public Date getDateTo()
    {
        return dateTo;
    }

    public VlanResourceSubscription setDateTo( Date dateTo )
    {
        this.dateTo = dateTo;
        return this;
    }

    public short getSubscriberType()
    {
        return subscriberType;
    }

    public VlanResourceSubscription setSubscriberType( short subscriberType )
    {
        this.subscriberType = subscriberType;
        return this;
    }

    public int getSubscriberId()
    {
        return subscriberId;
    }

    public VlanResourceSubscription setSubscriberId( int subscriberId )
    {
        this.subscriberId = subscriberId;
        return this;
    }

    public String getSubscriberTitle()
    {
        return subscriberTitle;
    }

    public VlanResourceSubscription setSubscriberTitle( String subscriberTitle )
    {
        this.subscriberTitle = subscriberTitle;
        return this;
    }
}
