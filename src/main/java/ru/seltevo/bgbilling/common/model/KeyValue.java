/*
 * Serializable key-value pair. Its string form is the value, so a selection list built from these
 * shows values. equals and hashCode both use key and value and accept nulls through Objects, so
 * two pairs with the same key but different values are different.
 */
package ru.seltevo.bgbilling.common.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * Пара ключ - значение (значение обычно показывается в списках выбора).
 */
public class KeyValue
    implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** Элемент "не выбрано" для списков выбора. */
    public static final KeyValue NO_SELECT = new KeyValue( "", "----" );

    private String key;
    private String value;

    public KeyValue()
    {
    }

    public KeyValue( String key, String value )
    {
        this.key = key;
        this.value = value;
    }

    public String getKey()
    {
        return key;
    }

    public KeyValue setKey( String key )
    {
        this.key = key;
        return this;
    }

    public String getValue()
    {
        return value;
    }

    public KeyValue setValue( String value )
    {
        this.value = value;
        return this;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash( key, value );
    }

    @Override
    public boolean equals( Object obj )
    {
        if( !(obj instanceof KeyValue other) )
        {
            return false;
        }
        return Objects.equals( key, other.key ) && Objects.equals( value, other.value );
    }

    @Override
    public String toString()
    {
        // Returns the value, so a null value gives a null string.
        return value;
    }
}
