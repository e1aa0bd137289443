/*
 * One number range of a range map with its validity period, title and comment. The id comes from
 * Id, the other values are exposed as XML attributes through the getters, and every setter returns
 * this so a whole item can be built in one chained expression.
 */
package ru.seltevo.bgbilling.kernel.base.phone.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;

import java.util.Date;

import ru.seltevo.common.model.Id;

/**
 * Диапазон номеров карты диапазонов с периодом действия.
 */
public class RangeMapItem
    extends Id
{
    private static final long serialVersionUID = 1L;

    /**
     * Both bounds are stored as text exactly as given; this class neither compares them nor checks
     * their format.
     */
    private String rangeFrom;
    private String rangeTo;
    /**
     * Start and end of validity; either may be null, since no default is set here.
     */
    private Date dateFrom;
    private Date dateTo;
    private String title;
    private String comment;

    /**
     * Overridden only to narrow the return type, so setId can sit in the middle of a chain of
     * setters.
     */
    @Override
    public RangeMapItem setId( int id )
    {
        super.setId( id );
        return this;
    }

    @XmlAttribute
    public String getRangeFrom()
    {
        return rangeFrom;
    }

    public RangeMapItem setRangeFrom( String rangeFrom )
    {
        this.rangeFrom = rangeFrom;
        return this;
    }

    @XmlAttribute
    public String getRangeTo()
    {
        return rangeTo;
    }

    public RangeMapItem setRangeTo( String rangeTo )
    {
        this.rangeTo = rangeTo;
        return this;
    }

    @XmlAttribute
    public Date getDateFrom()
    {
        return dateFrom;
    }

    public RangeMapItem setDateFrom( Date dateFrom )
    {
        this.dateFrom = dateFrom;
        return this;
    }

    @XmlAttribute
    public Date getDateTo()
    {
        return dateTo;
    }

    public RangeMapItem setDateTo( Date dateTo )
    {
        this.dateTo = dateTo;
        return this;
    }

    @XmlAttribute
    public String getTitle()
    {
        return title;
    }

    public RangeMapItem setTitle( String title )
    {
        this.title = title;
        return this;
    }

    @XmlAttribute
    public String getComment()
    {
        return comment;
    }

    public RangeMapItem setComment( String comment )
    {
        this.comment = comment;
        return this;
    }
}
