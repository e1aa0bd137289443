/*
 * Filters house-reference attributes by a house id over the base filter's spec attribute ids; the
 * id is 0 until set.
 */
package ru.seltevo.oss.kernel.entity.common.bean.filter;

import java.util.Set;

/**
 * Дом: id дома.
 */
public class FilterEntityAttrHouse
    extends FilterEntityAttr
{
    private int value;

    public FilterEntityAttrHouse()
    {
    }

    public FilterEntityAttrHouse( Set<Integer> entitySpecAttrIds, int value )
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
