/*
 * Filters contract-reference attributes by a contract id over the base filter's spec attribute
 * ids; the id is 0 until set.
 */
package ru.seltevo.oss.kernel.entity.common.bean.filter;

import java.util.Set;

/**
 * Договор: id договора.
 */
public class FilterEntityAttrContract
    extends FilterEntityAttr
{
    private int value;

    public FilterEntityAttrContract()
    {
    }

    public FilterEntityAttrContract( Set<Integer> entitySpecAttrIds, int value )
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
