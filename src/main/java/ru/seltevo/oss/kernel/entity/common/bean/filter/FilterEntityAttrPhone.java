/*
 * Filters phone attributes by a search string and a match mode over the base filter's spec
 * attribute ids.
 */
package ru.seltevo.oss.kernel.entity.common.bean.filter;

import java.util.Set;

/**
 * Телефон: mode 1 - подстрока (по умолчанию), 2 - регулярное выражение, иначе - точное совпадение.
 */
public class FilterEntityAttrPhone
    extends FilterEntityAttr
{
    private String value;
    /**
     * Starts at 1, unlike the e-mail filter's 0, so a new filter matches substrings without
     * calling setMode.
     */
    private int mode = 1;

    public FilterEntityAttrPhone()
    {
    }

    public FilterEntityAttrPhone( Set<Integer> entitySpecAttrIds, String value )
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
