/*
 * Keeps ranges in a growing list and publishes a copy sorted by start address through a volatile
 * array. addAll is synchronized and rebuilds the whole copy, while contains reads one array
 * reference without locking, so a reader sees either the old or the new array and never a partly
 * built one. contains scans linearly and stops early once the starts pass the address.
 */
package ru.seltevo.common.inet;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import ru.seltevo.common.util.Matcher;

/**
 * Набор диапазонов IP-адресов (диапазоны могут пересекаться) с поиском диапазонов, содержащих адрес.
 */
public class IpAddressRangeSet2<T extends IpRange>
{
    /**
     * The element class is needed to create a typed T[] through reflection, because a generic
     * array cannot be created directly.
     */
    private final Class<T> clazz;

    private final List<T> ranges;

    /** диапазоны, упорядоченные по началу */
    private volatile T[] sorted;

    private IpAddressRangeSet2( Class<T> clazz, int capacity )
    {
        this.clazz = clazz;
        // The Math.max call keeps the initial capacity at least 1, so a negative capacity does not
        // make ArrayList throw.
        this.ranges = new ArrayList<>( Math.max( capacity, 1 ) );
    }

    public static <T extends IpRange> IpAddressRangeSet2<T> newInstance( Class<T> clazz, int capacity )
    {
        return new IpAddressRangeSet2<>( clazz, capacity );
    }

    @SuppressWarnings("unchecked")
    public synchronized void addAll( Collection<? extends T> collection )
    {
        ranges.addAll( collection );
        T[] array = ranges.toArray( (T[])Array.newInstance( clazz, ranges.size() ) );
        // The sort puts every IPv4 start before any IPv6 start. Equal starts keep their list
        // order, because Arrays.sort on objects is stable.
        Arrays.sort( array, Comparator.comparing( (T r) -> r.addressFrom, IpAddress::compare ) );
        sorted = array;
    }

    /**
     * Есть ли диапазон, содержащий адрес и принятый {@code matcher} (null - любой диапазон).
     */
    public boolean contains( byte[] address, Matcher<T> matcher )
    {
        final T[] array = sorted;
        if( array == null || address == null )
        {
            // sorted stays null until the first addAll.
            return false;
        }
        for( T range : array )
        {
            if( range.addressFrom.length == address.length && IpAddress.compare( range.addressFrom, address ) > 0 )
            {
                break;
            }
            // The matcher is consulted only for ranges that contain the address.
            if( range.contains( address ) && (matcher == null || matcher.match( range )) )
            {
                return true;
            }
        }
        return false;
    }
}
