package ru.seltevo.common.util;

import java.util.Set;

/**
 * Упорядоченное множество целых чисел, заданное диапазонами: массив пар {from1, to1, from2, to2...},
 * границы включаются. Позиция - номер числа в порядке возрастания внутри набора диапазонов.
 */
public class RangedIntegerSet
{
    private final int[] ranges;

    private final int size;

    public RangedIntegerSet( int[] ranges )
    {
        // The array is kept without copying. A trailing unpaired element is ignored, and a pair
        // with to below from adds nothing. For example, {1,3, 10,11} gives size 5.
        this.ranges = ranges;
        int count = 0;
        for( int i = 0; i + 1 < ranges.length; i += 2 )
        {
            if( ranges[i + 1] >= ranges[i] )
            {
                count += ranges[i + 1] - ranges[i] + 1;
            }
        }
        this.size = count;
    }

    public int size()
    {
        return size;
    }

    /**
     * Число на позиции {@code index}.
     */
    public int get( int index )
    {
        // Walks the pairs in array order, not sorted order. With {1,3, 10,11}, index 3 gives 10.
        // Each call is linear in the number of pairs.
        int rest = index;
        for( int i = 0; i + 1 < ranges.length; i += 2 )
        {
            if( ranges[i + 1] < ranges[i] )
            {
                continue;
            }
            int count = ranges[i + 1] - ranges[i] + 1;
            if( rest < count )
            {
                return ranges[i] + rest;
            }
            rest -= count;
        }
        throw new IndexOutOfBoundsException( "index=" + index + ", size=" + size );
    }

    /**
     * Первое число, начиная с позиции {@code index} вверх, которого нет в {@code excepts}; null, если такого нет.
     */
    public Integer next( int index, Set<Integer> excepts )
    {
        // A negative index starts at position 0. Each step calls get, so skipping many excluded
        // numbers costs pairs times skipped numbers.
        for( int i = Math.max( index, 0 ); i < size; i++ )
        {
            int value = get( i );
            if( excepts == null || !excepts.contains( value ) )
            {
                return value;
            }
        }
        return null;
    }

    /**
     * Первое число, начиная с позиции {@code index} вниз, которого нет в {@code excepts}; null, если такого нет.
     */
    public Integer nextReverse( int index, Set<Integer> excepts )
    {
        // An index past the end starts at the last position. An empty set returns null.
        for( int i = Math.min( index, size - 1 ); i >= 0; i-- )
        {
            int value = get( i );
            if( excepts == null || !excepts.contains( value ) )
            {
                return value;
            }
        }
        return null;
    }
}
