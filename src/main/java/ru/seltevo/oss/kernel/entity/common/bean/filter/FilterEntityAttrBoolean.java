/*
 * Filters flag attributes by a boolean over the base filter's spec attribute ids; the no-argument
 * constructor leaves it false.
 */
package ru.seltevo.oss.kernel.entity.common.bean.filter;

import java.util.Set;

/**
 * Флаг: значение.
 */
public class FilterEntityAttrBoolean
    extends FilterEntityAttr
{
    private boolean value;

    public FilterEntityAttrBoolean()
    {
    }

    public FilterEntityAttrBoolean( Set<Integer> entitySpecAttrIds, boolean value )
    {
        super( entitySpecAttrIds );
        this.value = value;
    }

    public boolean getValue()
    {
        return value;
    }

    public void setValue( boolean value )
    {
        this.value = value;
    }
}
