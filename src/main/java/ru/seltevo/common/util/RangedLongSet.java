package ru.seltevo.common.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * Упорядоченное множество длинных целых (например, номеров телефонов), заданное диапазонами
 * {from, to} (границы включаются).
 */
public class RangedLongSet
{
    private final List<long[]> ranges;

    public RangedLongSet( List<long[]> ranges )
    {
        // The list is copied and sorted by range start, so values come out by ascending range
        // start. The caller's list is not changed.
        this.ranges = new ArrayList<>( ranges );
        this.ranges.sort( Comparator.comparingLong( (long[] r) -> r[0] ) );
    }

    /**
     * До {@code maxCount} чисел из [from, to], которых нет в {@code excepts}, по возрастанию,
     * пропустив первые {@code offset} подходящих.
     */
    public List<Long> freeList( int offset, int maxCount, long from, long to, Set<Long> excepts )
    {
        final List<Long> result = new ArrayList<>();
        int skip = offset;
        for( long[] range : ranges )
        {
            // Clips the range to [from, to]. When they do not overlap, start is above end and the
            // loop does nothing.
            final long start = Math.max( range[0], from );
            final long end = Math.min( range[1], to );
            for( long value = start; value <= end && result.size() < maxCount; value++ )
            {
                // Excluded numbers do not count toward offset.
                if( excepts != null && excepts.contains( value ) )
                {
                    continue;
                }
                // offset counts only numbers that pass the checks, so pages follow each other. For
                // example, offset 20 with maxCount 20 gives the 21st to 40th matching number.
                if( skip > 0 )
                {
                    skip--;
                    continue;
                }
                result.add( value );
            }
            // Later ranges are not scanned once the page is full.
            if( result.size() >= maxCount )
            {
                break;
            }
        }
        return result;
    }

    /**
     * До {@code maxCount} чисел, в десятичной записи которых есть {@code filter}, которых нет в
     * {@code excepts}, по возрастанию, пропустив первые {@code offset} подходящих.
     */
    public List<Long> freeList( int offset, int maxCount, String filter, Set<Long> excepts )
    {
        final List<Long> result = new ArrayList<>();
        int skip = offset;
        for( long[] range : ranges )
        {
            for( long value = range[0]; value <= range[1] && result.size() < maxCount; value++ )
            {
                // Every number of every range is turned into text, so the cost grows with the
                // total range width. filter must not be null, since String.contains(null) throws.
                if( (excepts != null && excepts.contains( value )) || !Long.toString( value ).contains( filter ) )
                {
                    continue;
                }
                if( skip > 0 )
                {
                    skip--;
                    continue;
                }
                result.add( value );
            }
            if( result.size() >= maxCount )
            {
                break;
            }
        }
        return result;
    }
}
