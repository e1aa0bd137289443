/*
 * Keeps a packet's attributes in insertion order, which is also the order they are written, and
 * finds them by vendor and type with linear scans. getAttribute returns the first match and
 * getAttributes returns all matches. setAttribute replaces every match with one attribute appended
 * at the end. addAttribute appends without removing duplicates.
 */
package ru.seltevo.bgbilling.kernel.network.radius;

import java.util.ArrayList;
import java.util.List;

/**
 * Атрибуты пакета RADIUS в порядке их следования.
 */
public class RadiusAttributeSet
{
    protected final List<RadiusAttribute<?>> attributes = new ArrayList<>();

    /**
     * Первый атрибут с этими вендором и типом или null.
     */
    @SuppressWarnings( "unchecked" )
    public <A extends RadiusAttribute<?>> A getAttribute( int vendor, int type )
    {
        for( RadiusAttribute<?> attribute : attributes )
        {
            if( attribute.getVendor() == vendor && attribute.getType() == type )
            {
                // Unchecked cast: a caller asking for the wrong subclass gets a ClassCastException
                // at its own assignment, not here.
                return (A)attribute;
            }
        }
        return null;
    }

    public List<RadiusAttribute<?>> getAttributes( int vendor, int type )
    {
        List<RadiusAttribute<?>> result = new ArrayList<>();
        for( RadiusAttribute<?> attribute : attributes )
        {
            if( attribute.getVendor() == vendor && attribute.getType() == type )
            {
                result.add( attribute );
            }
        }
        return result;
    }

    /**
     * Значение целочисленного атрибута или def, если атрибута нет.
     */
    public int getIntAttribute( int vendor, int type, int def )
    {
        RadiusAttribute<?> attribute = getAttribute( vendor, type );
        if( attribute == null )
        {
            return def;
        }
        // Typed int attributes give a Number. A raw attribute of exactly 4 bytes is read
        // big-endian, and any other length yields def.
        Object value = attribute.getValue();
        if( value instanceof Number )
        {
            return ((Number)value).intValue();
        }
        byte[] data = attribute.getDataAsByteArray();
        return data.length == 4 ? attribute.getDataInternal().getInt() : def;
    }

    /**
     * Заменяет атрибуты с теми же вендором и типом на этот.
     */
    public void setAttribute( RadiusAttribute<?> attribute )
    {
        attributes.removeIf( a -> a.getVendor() == attribute.getVendor() && a.getType() == attribute.getType() );
        // The replacement goes to the end of the list, so the attribute's position in the written
        // packet can change.
        attributes.add( attribute );
    }

    public void addAttribute( RadiusAttribute<?> attribute )
    {
        attributes.add( attribute );
    }
}
