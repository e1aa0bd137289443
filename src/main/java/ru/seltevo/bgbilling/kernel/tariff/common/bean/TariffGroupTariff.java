/*
 * Holds one plan entry of a tariff group: the plan id and title from the base class, plus two
 * dates and a comment exposed as XML attributes.
 */
package ru.seltevo.bgbilling.kernel.tariff.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;

import java.util.Date;

import ru.seltevo.common.model.IdTitle;

/**
 * Тарифный план в группе тарифов: код и название плана, период действия в группе.
 */
public class TariffGroupTariff
    extends IdTitle
{
    private static final long serialVersionUID = 1L;

    private Date date1;
    private Date date2;
    private String comment;

    /**
     * Leaves every field null, which suits frameworks that create the object first and then set
     * its properties.
     */
    public TariffGroupTariff()
    {
    }

    /**
     * TariffGroup.addPlanList calls this with the tariff plan id as id; the dates and comment are
     * stored as given, null included.
     */
    public TariffGroupTariff( int id, String title, Date date1, Date date2, String comment )
    {
        super( id, title );
        this.date1 = date1;
        this.date2 = date2;
        this.comment = comment;
    }

    @XmlAttribute
    public Date getDate1()
    {
        return date1;
    }

    public void setDate1( Date date1 )
    {
        this.date1 = date1;
    }

    @XmlAttribute
    public Date getDate2()
    {
        return date2;
    }

    public void setDate2( Date date2 )
    {
        this.date2 = date2;
    }

    @XmlAttribute
    public String getComment()
    {
        return comment;
    }

    public void setComment( String comment )
    {
        this.comment = comment;
    }
}
