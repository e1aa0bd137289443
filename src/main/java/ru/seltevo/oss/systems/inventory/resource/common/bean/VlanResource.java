/*
 * VLAN number pool from vlanFrom to vlanTo, with a validity period, a comment and a category id.
 * It extends IdTitle and overrides both inherited setters, so every setter returns VlanResource
 * and can be chained.
 */
package ru.seltevo.oss.systems.inventory.resource.common.bean;

import java.util.Date;

import ru.seltevo.common.model.IdTitle;

/**
 * VLAN-ресурс: диапазон номеров VLAN на период.
 */
public class VlanResource
    extends IdTitle
{
    /**
     * Bounds are stored as given; the setters apply no range check and do not check that vlanFrom
     * is at most vlanTo.
     */
    private int vlanFrom;
    private int vlanTo;
    private Date dateFrom;
    private Date dateTo;
    private String comment;
    private int categoryId;

    /**
     * Narrows the return type so setId can start a chain on VlanResource.
     */
    @Override
    public VlanResource setId( int id )
    {
        super.setId( id );
        return this;
    }

    /**
     * Overridden for the same reason as setId, so a chain that sets the title can continue with
     * the VLAN setters.
     */
    @Override
    public VlanResource setTitle( String title )
    {
        super.setTitle( title );
        return this;
    }

    public int getVlanFrom()
    {
        return vlanFrom;
    }

    public VlanResource setVlanFrom( int vlanFrom )
    {
        this.vlanFrom = vlanFrom;
        return this;
    }

    public int getVlanTo()
    {
        return vlanTo;
    }

    public VlanResource setVlanTo( int vlanTo )
    {
        this.vlanTo = vlanTo;
        return this;
    }

    public Date getDateFrom()
    {
        return dateFrom;
    }

    public VlanResource setDateFrom( Date dateFrom )
    {
        this.dateFrom = dateFrom;
        return this;
    }

    public Date getDateTo()
    {
        return dateTo;
    }

    public VlanResource setDateTo( Date dateTo )
    {
        this.dateTo = dateTo;
        return this;
    }

    public String getComment()
    {
        return comment;
    }

    public VlanResource setComment( String comment )
    {
        this.comment = comment;
        return this;
    }

    public int getCategoryId()
    {
        return categoryId;
    }

    public VlanResource setCategoryId( int categoryId )
    {
        this.categoryId = categoryId;
        return this;
    }
}
