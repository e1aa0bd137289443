/*
 * Plain bean for a tariff option group with a String id, a title and a description. Each setter
 * returns this, so an instance can be built in one chained expression.
 */
package ru.seltevo.bgbilling.kernel.directory.api.common.bean;

public class TariffOptionGroup
{
    private String id;
    private String title;
    private String description;

    public String getId()
    {
        return id;
    }

    public TariffOptionGroup setId( String id)
    {
        this.id = id;
        return this;
    }

    public String getTitle()
    {
        return title;
    }

    public TariffOptionGroup setTitle( String title)
    {
        this.title = title;
        return this;
    }

    public String getDescription()
    {
        return description;
    }

    public TariffOptionGroup setDescription( String description)
    {
        this.description = description;
        return this;
    }
}
