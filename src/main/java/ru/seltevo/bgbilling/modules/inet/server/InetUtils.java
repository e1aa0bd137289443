/*
 * Turns optional dates into millisecond bounds of whole days so they can be used to filter by
 * period. dateFrom gives the first millisecond of the day and dateTo the last, and both bounds are
 * inclusive.
 */
package ru.seltevo.bgbilling.modules.inet.server;

import java.util.Calendar;
import java.util.Date;

/**
 * Перевод дат периода в границы в миллисекундах.
 */
public class InetUtils
{
    /**
     * Начало дня date; null - без ограничения (0).
     */
    public static long dateFrom( Date date, Calendar calendar )
    {
        if( date == null )
        {
            return 0;
        }
        // Overwrites the time held by the caller's calendar, and that calendar's time zone decides
        // where the day begins. For example, a date at 14:30 yields the millis of 00:00:00.000 on
        // that day.
        calendar.setTime( date );
        calendar.set( Calendar.HOUR_OF_DAY, 0 );
        calendar.set( Calendar.MINUTE, 0 );
        calendar.set( Calendar.SECOND, 0 );
        calendar.set( Calendar.MILLISECOND, 0 );
        return calendar.getTimeInMillis();
    }

    /**
     * Последняя миллисекунда дня date; null - без ограничения (Long.MAX_VALUE).
     */
    public static long dateTo( Date date, Calendar calendar )
    {
        if( date == null )
        {
            return Long.MAX_VALUE;
        }
        calendar.setTime( date );
        // Ending at 23:59:59.999 keeps the bound inclusive, so callers compare with <=; a date at
        // 14:30 yields the millis of 23:59:59.999 on that day.
        calendar.set( Calendar.HOUR_OF_DAY, 23 );
        calendar.set( Calendar.MINUTE, 59 );
        calendar.set( Calendar.SECOND, 59 );
        calendar.set( Calendar.MILLISECOND, 999 );
        return calendar.getTimeInMillis();
    }
}
