/*
 * Filters date attributes by a period over the base filter's spec attribute ids.
 */
package ru.seltevo.oss.kernel.entity.common.bean.filter;

import java.util.Date;
import java.util.Set;

/**
 * Дата: период, границы включительно; null - без границы.
 */
public class FilterEntityAttrDate
    extends FilterEntityAttr
{
    /**
     * Both bounds are null after the no-argument constructor; nothing checks that the start comes
     * before the end.
     */
    private Date periodFrom;
    private Date periodTo;

    public FilterEntityAttrDate()
    {
    }

    public FilterEntityAttrDate( Set<Integer> entitySpecAttrIds, Date periodFrom, Date periodTo )
    {
        super( entitySpecAttrIds );
        this.periodFrom = periodFrom;
        this.periodTo = periodTo;
    }

    public Date getPeriodFrom()
    {
        return periodFrom;
    }

    public void setPeriodFrom( Date periodFrom )
    {
        this.periodFrom = periodFrom;
    }

    public Date getPeriodTo()
    {
        return periodTo;
    }

    public void setPeriodTo( Date periodTo )
    {
        this.periodTo = periodTo;
    }
}
