/*
 * Wraps the list of per-range values of a traffic report. The list starts empty rather than null.
 * The getter hands out the live list, so callers can add entries to it directly.
 */
package ru.seltevo.bgbilling.modules.inet.common.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * Отчёт по диапазонам трафика узла тарифа договора за месяц.
 */
public class TrafficRangeDetailReport
{
    private List<TrafficRangeDetailValue> detailValueList = new ArrayList<>();

    public List<TrafficRangeDetailValue> getDetailValueList()
    {
        return detailValueList;
    }

    public void setDetailValueList( List<TrafficRangeDetailValue> detailValueList )
    {
        this.detailValueList = detailValueList;
    }
}
