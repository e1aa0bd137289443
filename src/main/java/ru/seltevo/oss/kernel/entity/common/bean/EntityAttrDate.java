/*
 * Holds a date attribute for one entity and spec attribute; toString renders it through TimeUtils
 * as a day.month.year string.
 */
package ru.seltevo.oss.kernel.entity.common.bean;

import java.util.Date;

import ru.seltevo.common.TimeUtils;

public class EntityAttrDate
    extends EntityAttr
{
    private Date value;

    public EntityAttrDate()
    {
    }

    public EntityAttrDate( int entityId, int entitySpecAttrId, Date value )
    {
        super( entityId, entitySpecAttrId );
        this.value = value;
    }

    public Date getValue()
    {
        return value;
    }

    public void setValue( Date value )
    {
        this.value = value;
    }

    @Override
    public String toString()
    {
        // An unset date prints as an empty string instead of being passed to the formatter.
        return value != null ? TimeUtils.format( value, "dd.MM.yyyy" ) : "";
    }
}
