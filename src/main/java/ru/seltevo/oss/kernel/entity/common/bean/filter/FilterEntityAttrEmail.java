/*
 * Filters e-mail attributes by a search string and a match mode over the base filter's spec
 * attribute ids.
 */
package ru.seltevo.oss.kernel.entity.common.bean.filter;

import java.util.Set;

/**
 * E-mail: mode 1 - подстрока, 2 - регулярное выражение, иначе (по умолчанию) - целое слово.
 */
public class FilterEntityAttrEmail
    extends FilterEntityAttr
{
    private String value;
    /**
     * Starts at 0 and neither constructor sets it, so a new filter uses the default case of the
     * class comment until setMode is called.
     */
    private int mode = 0;

    public FilterEntityAttrEmail()
    {
    }

    public FilterEntityAttrEmail( Set<Integer> entitySpecAttrIds, String value )
    {
        super( entitySpecAttrIds );
        this.value = value;
    }

    public String getValue()
    {
        return value;
    }

    public void setValue( String value )
    {
        this.value = value;
    }

    public int getMode()
    {
        return mode;
    }

    public void setMode( int mode )
    {
        this.mode = mode;
    }
}
