/*
 * Serializable base bean with an integer id; equality and hash depend on both the exact runtime
 * class and the id, and newMap indexes beans by id.
 */
package ru.seltevo.common.model;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import jakarta.xml.bind.annotation.XmlAttribute;

/**
 * Бин с целочисленным идентификатором.
 */
public class Id
    implements Serializable, Idable
{
    private static final long serialVersionUID = 1L;

    protected int id;

    public Id()
    {
    }

    public Id( int id )
    {
        this.id = id;
    }

    @Override
    @XmlAttribute
    public int getId()
    {
        return id;
    }

    public Id setId( int id )
    {
        this.id = id;
        return this;
    }

    /** Карта id - бин в порядке коллекции. */
    public static <T extends Id> Map<Integer, T> newMap( Collection<T> list )
    {
        // LinkedHashMap keeps collection order; a duplicate id replaces the earlier value but
        // keeps the key's first position, and a null collection gives an empty map.
        Map<Integer, T> result = new LinkedHashMap<>();
        if( list != null )
        {
            for( T item : list )
            {
                result.put( item.getId(), item );
            }
        }
        return result;
    }

    @Override
    public int hashCode()
    {
        // Mixing in the class hash keeps hashCode consistent with equals, which separates
        // subclasses with the same id.
        return 31 * getClass().hashCode() + id;
    }

    @Override
    public boolean equals( Object obj )
    {
        if( this == obj )
        {
            return true;
        }
        // Exact class check, not instanceof, so an IdTitle never equals a plain Id with the same
        // id; fields other than id are ignored.
        if( obj == null || getClass() != obj.getClass() )
        {
            return false;
        }
        return id == ((Id)obj).id;
    }

    @Override
    public String toString()
    {
        return String.valueOf( id );
    }
}
