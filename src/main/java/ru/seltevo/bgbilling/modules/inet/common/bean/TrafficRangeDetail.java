/*
 * One detail point of a traffic range: an amount for a given day and hour, all exported as XML
 * attributes. Each setter returns this, so a point can be built in one chained expression.
 */
package ru.seltevo.bgbilling.modules.inet.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;

/**
 * Объём трафика диапазона за день (и час, для почасовых диапазонов).
 */
public class TrafficRangeDetail
{
    private long amount;
    private int day;
    /**
     * Stays 0 unless it is set.
     */
    private int hour;

    @XmlAttribute
    public long getAmount()
    {
        return amount;
    }

    public TrafficRangeDetail setAmount( long amount )
    {
        this.amount = amount;
        return this;
    }

    @XmlAttribute
    public int getDay()
    {
        return day;
    }

    public TrafficRangeDetail setDay( int day )
    {
        this.day = day;
        return this;
    }

    @XmlAttribute
    public int getHour()
    {
        return hour;
    }

    public TrafficRangeDetail setHour( int hour )
    {
        this.hour = hour;
        return this;
    }
}
