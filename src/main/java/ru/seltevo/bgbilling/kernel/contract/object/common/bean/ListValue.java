/*
 * Plain bean for one list value: an id, a title and the id of its parameter. toString returns the
 * title for display.
 */
package ru.seltevo.bgbilling.kernel.contract.object.common.bean;

public class ListValue
{
    private int id;
    private String title;
    private int paramId;

    public ListValue()
    {
    }

    /**
     * This constructor leaves paramId at 0.
     */
    public ListValue( int id, String title )
    {
        this.id = id;
        this.title = title;
    }

    public int getId()
    {
        return id;
    }

    public ListValue setId( int id )
    {
        this.id = id;
        return this;
    }

    public String getTitle()
    {
        return title;
    }

    public ListValue setTitle( String title )
    {
        this.title = title;
        return this;
    }

    public int getParamId()
    {
        return paramId;
    }

    public ListValue setParamId( int paramId )
    {
        this.paramId = paramId;
        return this;
    }

    @Override
    public String toString()
    {
        return title;
    }
}
