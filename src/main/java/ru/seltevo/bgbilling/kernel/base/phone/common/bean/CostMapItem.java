/*
 * One entry of a cost map: a code node from AbstractGeographicCode that also carries its own id,
 * price, title and comment. Each getter is marked XmlAttribute, so JAXB writes each value as an
 * attribute of the element, and every setter returns this for chaining.
 */
package ru.seltevo.bgbilling.kernel.base.phone.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;

import java.math.BigDecimal;

/**
 * Код карты стоимости с ценой; дерево по префиксам кодов.
 */
public class CostMapItem
    extends AbstractGeographicCode<CostMapItem>
{
    private int id;
    /**
     * BigDecimal keeps the decimal price exactly as given; it stays null until setCost is called.
     */
    private BigDecimal cost;
    private String title;
    private String comment;

    @XmlAttribute
    public int getId()
    {
        return id;
    }

    public CostMapItem setId( int id )
    {
        this.id = id;
        return this;
    }

    @XmlAttribute
    public BigDecimal getCost()
    {
        return cost;
    }

    public CostMapItem setCost( BigDecimal cost )
    {
        this.cost = cost;
        return this;
    }

    @XmlAttribute
    public String getTitle()
    {
        return title;
    }

    public CostMapItem setTitle( String title )
    {
        this.title = title;
        return this;
    }

    @XmlAttribute
    public String getComment()
    {
        return comment;
    }

    public CostMapItem setComment( String comment )
    {
        this.comment = comment;
        return this;
    }
}
