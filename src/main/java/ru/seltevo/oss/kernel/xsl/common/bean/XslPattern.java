/*
 * Holds an XSL pattern's name, text and last change time, with setters that return the object so
 * calls can be chained.
 */
package ru.seltevo.oss.kernel.xsl.common.bean;

/**
 * Шаблон XSL: имя, текст и время последнего изменения (мс).
 */
public class XslPattern
{
    private String name;
    private String data;
    /**
     * Stays 0 until setUpdateTime is called.
     */
    private long updateTime;

    public String getName()
    {
        return name;
    }

    public XslPattern setName( String name )
    {
        this.name = name;
        return this;
    }

    public String getData()
    {
        return data;
    }

    public XslPattern setData( String data )
    {
        this.data = data;
        return this;
    }

    public long getUpdateTime()
    {
        return updateTime;
    }

    public XslPattern setUpdateTime( long updateTime )
    {
        this.updateTime = updateTime;
        return this;
    }
}
