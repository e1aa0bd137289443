/*
 * Holds one value of a tariff variable for a period: the variable id, a start date, an end date
 * and the value text. The setters map them to columns and return the instance for chaining, and
 * the getters expose them as XML attributes.
 */
package ru.seltevo.bgbilling.kernel.tariff.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.Date;

import javax.persistence.Column;

import ru.seltevo.common.model.Period;

/**
 * Значение переменной тарифного плана на период (таблица tariff_vars_value); пустая дата - открытый край.
 */
public class TariffVarValue
{
    private int tariffVarId;
    private Date dateFrom;
    private Date dateTo;
    private String value;

    @XmlAttribute
    public int getTariffVarId()
    {
        return tariffVarId;
    }

    @Column( name = "tariff_var_id" )
    public TariffVarValue setTariffVarId( int tariffVarId )
    {
        this.tariffVarId = tariffVarId;
        return this;
    }

    @XmlAttribute
    public Date getDateFrom()
    {
        return dateFrom;
    }

    @Column( name = "date_from" )
    public TariffVarValue setDateFrom( Date dateFrom )
    {
        this.dateFrom = dateFrom;
        return this;
    }

    @XmlAttribute
    public Date getDateTo()
    {
        return dateTo;
    }

    @Column( name = "date_to" )
    public TariffVarValue setDateTo( Date dateTo )
    {
        this.dateTo = dateTo;
        return this;
    }

    @XmlAttribute
    public String getValue()
    {
        return value;
    }

    @Column( name = "value" )
    public TariffVarValue setValue( String value )
    {
        this.value = value;
        return this;
    }

    /**
     * Built anew on each call from the current dates, null ends included, and kept out of XML; a
     * later setDateFrom or setDateTo does not change a Period already returned.
     */
    @XmlTransient
    public Period getPeriod()
    {
        return new Period( dateFrom, dateTo );
    }
}
