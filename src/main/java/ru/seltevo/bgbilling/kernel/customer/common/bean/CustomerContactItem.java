/*
 * Holds a name/value pair for one customer contact. Both setters return the same instance so calls
 * can be chained, and the text form is the value alone.
 */
package ru.seltevo.bgbilling.kernel.customer.common.bean;

public class CustomerContactItem
{
    private String name;
    private String value;

    public CustomerContactItem()
    {
    }

    public String getName()
    {
        return name;
    }

    public CustomerContactItem setName( String name )
    {
        this.name = name;
        return this;
    }

    public String getValue()
    {
        return value;
    }

    public CustomerContactItem setValue( String value )
    {
        this.value = value;
        return this;
    }

    @Override
    public String toString()
    {
        // Returns null while no value has been set.
        return value;
    }
}
