/*
 * Lightweight contract view holding id, title and comment, filled through setters that return
 * this.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.bean;

public class ContractIdTitleComment
{
    /**
     * Defaults to 0 until setId is called, so a fresh instance has id 0.
     */
    private int id;
    private String title;
    private String comment;

    public ContractIdTitleComment()
    {
    }

    public int getId()
    {
        return id;
    }

    public ContractIdTitleComment setId( int id )
    {
        this.id = id;
        return this;
    }

    public String getTitle()
    {
        return title;
    }

    public ContractIdTitleComment setTitle( String title )
    {
        this.title = title;
        return this;
    }

    public String getComment()
    {
        return comment;
    }

    public ContractIdTitleComment setComment( String comment )
    {
        this.comment = comment;
        return this;
    }

}
