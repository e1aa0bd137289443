/*
 * Mutable bean for one pattern table row: id, title, position, group id, a from-period and a
 * to-period each made of a mode string and an int value, and a Boolean value. Every setter returns
 * this, so a row can be built in one chain, for example new RowData().setId(3).setTitle("x"). Int
 * fields start at 0 and strings at null.
 */
package ru.seltevo.bgbilling.kernel.contract.pattern.common.bean;

public class RowData
{
    private int id;
    private String title;
    private String position;
    private int groupId;
    private String periodModeFrom;
    private int periodValueFrom;
    private String periodModeTo;
    private int periodValueTo;
    /**
     * A Boolean object, so it can be null as well as true or false; unboxing getValue() without a
     * null check can throw NullPointerException.
     */
    private Boolean value;

    public RowData()
    {
    }

    public Boolean getValue()
    {
        return value;
    }

    public RowData setValue( Boolean value )
    {
        this.value = value;
        return this;
    }

    public int getId()
    {
        return id;
    }

    public RowData setId( int id )
    {
        this.id = id;
        return this;
    }

    public String getTitle()
    {
        return title;
    }

    public RowData setTitle( String title )
    {
        this.title = title;
        return this;
    }

    public String getPosition()
    {
        return position;
    }

    public RowData setPosition( String position )
    {
        this.position = position;
        return this;
    }

    public int getGroupId()
    {
        return groupId;
    }

    public RowData setGroupId( int groupId )
    {
        this.groupId = groupId;
        return this;
    }

    public String getPeriodModeFrom()
    {
        return periodModeFrom;
    }

    public RowData setPeriodModeFrom( String periodModeFrom )
    {
        this.periodModeFrom = periodModeFrom;
        return this;
    }

    public int getPeriodValueFrom()
    {
        return periodValueFrom;
    }

    public RowData setPeriodValueFrom( int periodValueFrom )
    {
        this.periodValueFrom = periodValueFrom;
        return this;
    }

    public String getPeriodModeTo()
    {
        return periodModeTo;
    }

    public RowData setPeriodModeTo( String periodModeTo )
    {
        this.periodModeTo = periodModeTo;
        return this;
    }

    public int getPeriodValueTo()
    {
        return periodValueTo;
    }

    public RowData setPeriodValueTo( int periodValueTo )
    {
        this.periodValueTo = periodValueTo;
        return this;
    }

}
