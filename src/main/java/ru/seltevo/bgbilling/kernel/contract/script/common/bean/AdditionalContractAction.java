/*
 * Mutable bean for an additional contract action, holding a numeric id, a title and a description.
 * The service lists these beans per contract and invokes an action by its id. Each setter returns
 * the bean so that calls can be chained.
 */
package ru.seltevo.bgbilling.kernel.contract.script.common.bean;

public class AdditionalContractAction
{
    private int id;
    private String title;
    private String description;

    public AdditionalContractAction()
    {
    }

    /**
     * The description stays null until setDescription is called.
     */
    public AdditionalContractAction( int id, String title )
    {
        this.id = id;
        this.title = title;
    }

    public int getId()
    {
        return id;
    }

    public AdditionalContractAction setId( int id )
    {
        this.id = id;
        return this;
    }

    public String getTitle()
    {
        return title;
    }

    public AdditionalContractAction setTitle( String title )
    {
        this.title = title;
        return this;
    }

    public String getDescription()
    {
        return description;
    }

    public AdditionalContractAction setDescription( String description )
    {
        this.description = description;
        return this;
    }

}
