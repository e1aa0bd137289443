/*
 * Read side of a set of string settings: subclasses supply get and entrySet, and every typed
 * getter reads the raw text through get and parses it with Utils. sub, subIndexed and subKeyed
 * walk entrySet to split keys into groups, while inherit layers one map over another without
 * copying on lookup. DefaultParameterMap wraps a plain Map and backs each group these methods
 * return.
 */
package ru.seltevo.common;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * Набор строковых параметров "ключ - значение" с типизированным чтением и выделением подмножеств.
 */
public abstract class ParameterMap
{
    /**
     * Used with limit 2 to split a key at its first dot only, so sub-keys may themselves contain
     * dots.
     */
    private static final Pattern patternDot = Pattern.compile( "\\." );

    /**
     * Значение параметра; {@code def}, если его нет.
     */
    public abstract String get( String key, String def );

    public abstract Set<Entry<String, String>> entrySet();

    public String get( String key )
    {
        return get( key, null );
    }

    public String get( ParameterMapKey key )
    {
        return get( key.getName(), key.getDefaultValue() );
    }

    /**
     * Значение ключа с переменными в имени: {0}, {1}... (или %s) заменяются аргументами по порядку.
     */
    public String get( ParameterMapKey key, List<String> args )
    {
        String name = key.getName();
        // With %s in the name, all args go to String.format; otherwise {0}, {1}... are replaced
        // literally, so module.{0}.title with [5] reads module.5.title, and a name using %s never
        // has its {i} placeholders replaced.
        if( args != null )
        {
            if( name.contains( "%s" ) )
            {
                name = String.format( name, args.toArray() );
            }
            else
            {
                for( int i = 0; i < args.size(); i++ )
                {
                    name = name.replace( "{" + i + "}", args.get( i ) );
                }
            }
        }
        return get( name, key.getDefaultValue() );
    }

    public int getInt( String key, int def )
    {
        return Utils.parseInt( get( key, null ), def );
    }

    /**
     * A missing key yields the key's own default text; 0 is only the fallback handed to
     * Utils.parseInt.
     */
    public int getInt( ParameterMapKey key )
    {
        return Utils.parseInt( get( key ), 0 );
    }

    public long getLong( String key, long def )
    {
        return Utils.parseLong( get( key, null ), def );
    }

    public boolean getBoolean( String key, boolean def )
    {
        return Utils.parseBoolean( get( key, null ), def );
    }

    public boolean getBoolean( ParameterMapKey key )
    {
        return Utils.parseBoolean( get( key ), false );
    }

    public BigDecimal getBigDecimal( String key, BigDecimal def )
    {
        return Utils.parseBigDecimal( get( key, null ), def );
    }

    public BigDecimal getBigDecimal( ParameterMapKey key )
    {
        return Utils.parseBigDecimal( get( key ), null );
    }

    /**
     * Список чисел из значения через запятую; если параметра нет - из {@code def}.
     */
    public List<Integer> getIntegerList( String key, String def )
    {
        return Utils.toIntegerList( get( key, def ) );
    }

    public List<Integer> getIntegerList( ParameterMapKey key )
    {
        return Utils.toIntegerList( get( key ) );
    }

    /**
     * Параметры с ключами, начинающимися с {@code prefix}; ключи - без префикса.
     */
    public ParameterMap sub( final String prefix )
    {
        // Copies the matching entries, so later changes to this map are not seen; with the prefix
        // ws., the key ws.url becomes url, and a key equal to the prefix becomes "".
        final Map<String, String> result = new HashMap<String, String>();
        for( final Entry<String, String> e : entrySet() )
        {
            if( e.getKey().startsWith( prefix ) )
            {
                result.put( e.getKey().substring( prefix.length() ), e.getValue() );
            }
        }
        return new DefaultParameterMap( result );
    }

    /**
     * Параметры вида {@code prefix<N>.<subkey>}, сгруппированные по числу N; "prefixN" без подключа - под ключом "".
     */
    public SortedMap<Integer, ParameterMap> subIndexed( final String prefix )
    {
        final SortedMap<Integer, ParameterMap> result = new TreeMap<Integer, ParameterMap>();
        final Map<Integer, Map<String, String>> maps = new HashMap<Integer, Map<String, String>>();
        for( final Entry<String, String> e : entrySet() )
        {
            if( !e.getKey().startsWith( prefix ) )
            {
                continue;
            }
            // With the prefix tariff., the entries tariff.1.name=A and tariff.1=B go to group 1 as
            // name=A and ""=B; tariff.x.name is skipped as non-numeric, and " 2" is trimmed to 2.
            final String[] pref = patternDot.split( e.getKey().substring( prefix.length() ), 2 );
            final int id;
            try
            {
                id = Integer.parseInt( pref[0].trim() );
            }
            catch( NumberFormatException ex )
            {
                continue;
            }
            Map<String, String> map = maps.get( id );
            if( map == null )
            {
                // The inner map is wrapped before it is filled; DefaultParameterMap keeps that
                // same map, so entries added later in the loop show up in it.
                maps.put( id, map = new HashMap<String, String>() );
                result.put( id, new DefaultParameterMap( map ) );
            }
            // Keys that differ only by spaces around the number, such as tariff. 1.a and
            // tariff.1.a, share a group and subkey, and whichever entrySet yields last wins.
            map.put( pref.length == 2 ? pref[1] : "", e.getValue() );
        }
        return result;
    }

    /**
     * Параметры вида {@code prefix<name>.<subkey>}, сгруппированные по имени.
     */
    public Map<String, ParameterMap> subKeyed( final String prefix )
    {
        final Map<String, ParameterMap> result = new HashMap<String, ParameterMap>();
        final Map<String, Map<String, String>> maps = new HashMap<String, Map<String, String>>();
        for( final Entry<String, String> e : entrySet() )
        {
            if( !e.getKey().startsWith( prefix ) )
            {
                continue;
            }
            // Unlike in subIndexed, the group name is neither trimmed nor parsed, and the groups
            // come back in HashMap order.
            final String[] pref = patternDot.split( e.getKey().substring( prefix.length() ), 2 );
            Map<String, String> map = maps.get( pref[0] );
            if( map == null )
            {
                maps.put( pref[0], map = new HashMap<String, String>() );
                result.put( pref[0], new DefaultParameterMap( map ) );
            }
            map.put( pref.length == 2 ? pref[1] : "", e.getValue() );
        }
        return result;
    }

    /**
     * Набор, в котором параметры {@code preferences} перекрывают параметры этого набора.
     */
    public ParameterMap inherit( final ParameterMap preferences )
    {
        final ParameterMap parent = this;
        return new ParameterMap()
        {
            @Override
            public String get( String key, String def )
            {
                // The preferences win whenever they hold a non-null value; otherwise the parent is
                // asked, with def.
                final String result = preferences.get( key, null );
                return result != null ? result : parent.get( key, def );
            }

            @Override
            public Set<Entry<String, String>> entrySet()
            {
                // Builds a fresh merged copy on every call, putting the preferences second so they
                // override; changes to the returned set touch neither source.
                final Map<String, String> data = new HashMap<String, String>();
                for( Entry<String, String> e : parent.entrySet() )
                {
                    data.put( e.getKey(), e.getValue() );
                }
                for( Entry<String, String> e : preferences.entrySet() )
                {
                    data.put( e.getKey(), e.getValue() );
                }
                return data.entrySet();
            }
        };
    }

    /**
     * Набор параметров поверх готового {@link Map} (изменения карты видны через набор).
     */
    public static class DefaultParameterMap
        extends ParameterMap
    {
        private final Map<String, String> data;

        public DefaultParameterMap( Map<String, String> data )
        {
            this.data = data;
        }

        @Override
        public String get( String key, String def )
        {
            // A key mapped to null counts as absent and yields def.
            final String result = data.get( key );
            return result != null ? result : def;
        }

        @Override
        public Set<Entry<String, String>> entrySet()
        {
            // Returns the live entry set of the wrapped map, not a copy.
            return data.entrySet();
        }
    }
}
