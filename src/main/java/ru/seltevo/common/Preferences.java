/*
 * Parses settings text into an ordered key-to-value map and writes it back out. The constructor or
 * loadData fills the map, get reads from it with a fallback, set changes it, and toString turns it
 * back into newline-separated text that the constructor can read again with "\n" as the delimiter.
 */
package ru.seltevo.common;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Настройки из текста вида {@code ключ=значение}, записи разделены {@code delim};
 * строки, начинающиеся с "#", - комментарии.
 */
public class Preferences
    extends GeneralParameterMap
{
    /**
     * Insertion order is kept, so entrySet and toString list keys in the order they first
     * appeared; a repeated key keeps its first position but takes the last value read.
     */
    private final Map<String, String> data = new LinkedHashMap<String, String>();

    public Preferences()
    {
    }

    public Preferences( String data, String delim )
    {
        loadData( data, delim );
    }

    protected void loadData( String conf, String delim )
    {
        // delim is a set of delimiter characters, not a single separator string, and runs of
        // delimiters produce no empty tokens.
        final StringTokenizer st = new StringTokenizer( Utils.maskNull( conf ), delim );
        while( st.hasMoreTokens() )
        {
            final String line = st.nextToken().trim();
            // The line is trimmed first, so indented "#" lines are still skipped.
            if( line.isEmpty() || line.startsWith( "#" ) )
            {
                continue;
            }
            final int pos = line.indexOf( '=' );
            // pos > 0 skips lines without '=' and lines with an empty key; "a=b=c" gives key "a"
            // with value "b=c", and "a=" stores an empty value.
            if( pos > 0 )
            {
                data.put( line.substring( 0, pos ).trim(), line.substring( pos + 1 ).trim() );
            }
        }
    }

    @Override
    public String get( String key, String def )
    {
        final String result = data.get( key );
        return result != null ? result : def;
    }

    /**
     * Устанавливает значение параметра; null удаляет параметр.
     */
    public void set( String key, String value )
    {
        if( value == null )
        {
            data.remove( key );
        }
        else
        {
            data.put( key, value );
        }
    }

    @Override
    public Set<Entry<String, String>> entrySet()
    {
        // This is the live view of the map, so removing an entry or calling setValue through it
        // changes the stored settings.
        return data.entrySet();
    }

    /**
     * Текст настроек: строки {@code ключ=значение} через перевод строки (читается конструктором с разделителем "\n").
     */
    @Override
    public String toString()
    {
        final StringBuilder result = new StringBuilder();
        for( Entry<String, String> e : data.entrySet() )
        {
            if( result.length() > 0 )
            {
                result.append( '\n' );
            }
            // Keys and values are written unchanged; reading the text back trims them, and a key
            // starting with "#" would be read back as a comment.
            result.append( e.getKey() ).append( '=' ).append( e.getValue() );
        }
        return result.toString();
    }
}
