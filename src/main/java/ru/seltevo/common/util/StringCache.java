/*
 * Deduplicates equal strings. `intern` returns the first instance stored for a given text, so
 * callers share one object for each distinct value.
 */
package ru.seltevo.common.util;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Кэш строк: равные строки заменяются одним экземпляром.
 */
public class StringCache
{
    private final ConcurrentHashMap<String, String> cache;

    public StringCache( int initialCapacity )
    {
        this.cache = new ConcurrentHashMap<>( initialCapacity );
    }

    public String intern( String value )
    {
        if( value == null )
        {
            return null;
        }
        // `putIfAbsent` is atomic: a null result means this value was just stored, and otherwise
        // the earlier instance is returned in its place.
        String result = cache.putIfAbsent( value, value );
        return result != null ? result : value;
    }
}
