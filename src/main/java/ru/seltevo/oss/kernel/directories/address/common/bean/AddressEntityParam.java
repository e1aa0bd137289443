/*
 * Mutable holder for one extra parameter of an address directory element, with identifier, title,
 * type and value all kept as strings. Each setter returns the same instance, so a parameter can be
 * filled in one chained expression.
 */
package ru.seltevo.oss.kernel.directories.address.common.bean;

/**
 * Дополнительный параметр элемента адресного справочника (из настроек "address.&lt;type&gt;").
 */
public class AddressEntityParam
{
    private String id;
    private String title;
    private String type;
    private String value;

    public String getId()
    {
        return id;
    }

    /**
     * Nothing is checked: any string, including null, is stored as given, and the same applies to
     * every other setter here.
     */
    public AddressEntityParam setId( String id )
    {
        this.id = id;
        return this;
    }

    public String getTitle()
    {
        return title;
    }

    public AddressEntityParam setTitle( String title )
    {
        this.title = title;
        return this;
    }

    public String getType()
    {
        return type;
    }

    public AddressEntityParam setType( String type )
    {
        this.type = type;
        return this;
    }

    public String getValue()
    {
        return value;
    }

    public AddressEntityParam setValue( String value )
    {
        this.value = value;
        return this;
    }
}
