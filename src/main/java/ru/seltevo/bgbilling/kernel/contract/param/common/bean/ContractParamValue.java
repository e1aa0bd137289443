/*
 * Bean with an id, a title and a comment. toString returns the title, so Swing lists and combos
 * holding it display the title; the setters return void and can't be chained.
 */
package ru.seltevo.bgbilling.kernel.contract.param.common.bean;

public class ContractParamValue
{
    private int id;
    private String title;
    private String comment;

    public ContractParamValue()
    {
    }

    public int getId()
    {
        return id;
    }

    public void setId( int id )
    {
        this.id = id;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle( String title )
    {
        this.title = title;
    }

    public String getComment()
    {
        return comment;
    }

    public void setComment( String comment )
    {
        this.comment = comment;
    }

    @Override
    public String toString()
    {
        return title;
    }
}
