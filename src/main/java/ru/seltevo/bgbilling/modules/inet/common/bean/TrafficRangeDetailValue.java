/*
 * One traffic range's monthly totals plus its daily breakdown. rangeKey identifies the range,
 * amount and maxAmount are exported as XML attributes, and detailList holds TrafficRangeDetail
 * points. Each setter returns this for chaining.
 */
package ru.seltevo.bgbilling.modules.inet.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;

import java.util.List;

/**
 * Состояние одного диапазона трафика за месяц с разбивкой по дням.
 */
public class TrafficRangeDetailValue
{
    private long rangeKey;
    private long amount;
    private long maxAmount;
    /**
     * Null until it is set, unlike the list in TrafficRangeDetailReport. The setter keeps the list
     * object it is given rather than a copy.
     */
    private List<TrafficRangeDetail> detailList;

    @XmlAttribute
    public long getRangeKey()
    {
        return rangeKey;
    }

    public TrafficRangeDetailValue setRangeKey( long rangeKey )
    {
        this.rangeKey = rangeKey;
        return this;
    }

    @XmlAttribute
    public long getAmount()
    {
        return amount;
    }

    public TrafficRangeDetailValue setAmount( long amount )
    {
        this.amount = amount;
        return this;
    }

    @XmlAttribute
    public long getMaxAmount()
    {
        return maxAmount;
    }

    public TrafficRangeDetailValue setMaxAmount( long maxAmount )
    {
        this.maxAmount = maxAmount;
        return this;
    }

    public List<TrafficRangeDetail> getDetailList()
    {
        return detailList;
    }

    public TrafficRangeDetailValue setDetailList( List<TrafficRangeDetail> detailList )
    {
        this.detailList = detailList;
        return this;
    }
}
