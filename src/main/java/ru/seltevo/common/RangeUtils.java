package ru.seltevo.common;

import java.util.Date;

/**
 * Пересечения диапазонов времени. Открытая граница - null (для дат) или 0 (для миллисекунд).
 */
public class RangeUtils
{
    /**
     * Пересекаются ли диапазоны [from1, to1] и [from2, to2] (границы включаются).
     */
    public static boolean intersects( Date from1, Date to1, Date from2, Date to2 )
    {
        // Bounds are inclusive, so ranges that touch at one instant (to1 equal to from2)
        // intersect.
        return (to1 == null || from2 == null || !to1.before( from2 ))
               && (to2 == null || from1 == null || !to2.before( from1 ));
    }

    /**
     * Пересечение диапазонов [from1, to1] и [from2, to2] в миллисекундах (0 - открытая граница):
     * записывается в {@code p} (p[0] - начало, p[1] - конец) и возвращается; null, если диапазоны
     * не пересекаются.
     */
    public static long[] intersectionAnd( long[] p, long from1, long to1, long from2, long to2 )
    {
        // 0 as an open start loses to any positive start; the result is 0 only when both starts
        // are open.
        final long from = Math.max( from1, from2 );
        final long to;
        // An open end on one side leaves the other end. If both are open, to stays 0 and the
        // result end is open.
        if( to1 == 0 )
        {
            to = to2;
        }
        else if( to2 == 0 )
        {
            to = to1;
        }
        else
        {
            to = Math.min( to1, to2 );
        }
        // to == 0 is an open end, so any start fits.
        if( to != 0 && to < from )
        {
            return null;
        }
        p[0] = from;
        p[1] = to;
        return p;
    }
}
