/*
 * Minimal contract reference carrying a string id and a title, filled through chainable setters.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.bean;

public class ContractCard
{
    /**
     * Unlike Contract, the id is held as a String rather than an int.
     */
    private String id;
    private String title;

    public ContractCard()
    {
    }

    public String getId()
    {
        return id;
    }

    public ContractCard setId( String id )
    {
        this.id = id;
        return this;
    }

    public String getTitle()
    {
        return title;
    }

    public ContractCard setTitle( String title )
    {
        this.title = title;
        return this;
    }

}
