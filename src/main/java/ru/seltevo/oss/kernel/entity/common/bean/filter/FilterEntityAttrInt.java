/*
 * Filters integer attributes by a single value over the base filter's spec attribute ids; the
 * no-argument constructor leaves it 0.
 */
package ru.seltevo.oss.kernel.entity.common.bean.filter;

import java.util.Set;

/**
 * Целое число: точное совпадение.
 */
public class FilterEntityAttrInt
    extends FilterEntityAttr
{
    private int value;

    public FilterEntityAttrInt()
    {
    }

    public FilterEntityAttrInt( Set<Integer> entitySpecAttrIds, int value )
    {
        super( entitySpecAttrIds );
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }

    public void setValue( int value )
    {
        this.value = value;
    }
}
