/*
 * Tests for calendar helpers: hour and weekday masks, the part of a month that a range covers,
 * date comparisons that ignore the time of day, rejection of a reversed period, and period bounds
 * from named modes. Masks are built with Utils.packValues, so the bit layout the checks expect
 * follows that method's offsets.
 */
package ru.seltevo.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.common.BGMessageException;

public class TimeUtilsTest
{
    @Test
    public void masksCountMondayAsFirstDay()
    {
        // 1 января 2024 - понедельник, 10:00
        Calendar time = new GregorianCalendar( 2024, Calendar.JANUARY, 1, 10, 0 );
        // Hours are packed with offset 0 and weekdays with offset 1, so the weekday mask for "1"
        // is Monday. Zero masks in the last places of checkMasks do not reject: the first call
        // passes with zeros there.
        long hour10 = Utils.packValues( Utils.toList( "10" ), 0 );
        long monday = Utils.packValues( Utils.toList( "1" ), 1 );
        long sunday = Utils.packValues( Utils.toList( "7" ), 1 );
        assertTrue( TimeUtils.checkMasks( time, hour10, monday, 0, 0 ) );
        assertFalse( TimeUtils.checkMasks( time, hour10, sunday, 0, 0 ) );
        // Only the hour mask differs here. 11 does not match 10:00, so the check fails even with a
        // zero weekday mask.
        assertFalse( TimeUtils.checkMasks( time, Utils.packValues( Utils.toList( "11" ), 0 ), 0, 0, 0 ) );
    }

    @Test
    public void partOfMonthInDays()
    {
        Calendar monthStart = new GregorianCalendar( 2024, Calendar.APRIL, 1 );
        Calendar monthEnd = new GregorianCalendar( 2024, Calendar.APRIL, 30 );
        Calendar from = new GregorianCalendar( 2024, Calendar.APRIL, 16 );
        // April has 30 days. From the 16th with no end the range covers days 16 to 30, which is 15
        // of 30, or 0.5.
        assertEquals( 0.5f, TimeUtils.getPart( from, null, monthStart, monthEnd ), 0.0001f );
        // The end on the 10th lies before the start on the 16th, so no part of the month is
        // counted and the result is 0.
        assertEquals( 0f, TimeUtils.getPart( from, new GregorianCalendar( 2024, Calendar.APRIL, 10 ), monthStart, monthEnd ) );
    }

    @Test
    public void comparisonsIgnoreTimeOfDay()
    {
        Calendar morning = new GregorianCalendar( 2024, Calendar.MAY, 5, 8, 0 );
        Calendar evening = new GregorianCalendar( 2024, Calendar.MAY, 5, 20, 0 );
        assertTrue( TimeUtils.dateEqual( morning, evening ) );
        // Both times fall on 5 May, so neither counts as before the other. daysDelta counts
        // calendar days, so from 20:00 on 5 May to the day after the morning it gives 1.
        assertFalse( TimeUtils.dateBefore( morning, evening ) );
        assertEquals( 1, TimeUtils.daysDelta( evening, TimeUtils.getNextDay( morning ) ) );
    }

    @Test
    public void reversedPeriodIsRejected()
    {
        // A start of 2 January after an end of 1 January must end in BGMessageException.
        assertThrows( BGMessageException.class, () -> TimeUtils.checkPeriod( TimeUtils.parseDate( "02.01.2024", "dd.MM.yyyy" ),
                                                                            TimeUtils.parseDate( "01.01.2024", "dd.MM.yyyy" ) ) );
    }

    @Test
    public void patternPeriodModes()
    {
        LocalDate wednesday = LocalDate.of( 2024, 1, 17 );
        // From Wednesday 17 January 2024, "nextWeek" starts on Monday the 22nd and "nextMonth"
        // starts on 1 February.
        assertEquals( LocalDate.of( 2024, 1, 22 ), TimeUtils.getPeriodFrom( wednesday, "nextWeek", 0 ) );
        assertEquals( LocalDate.of( 2024, 2, 1 ), TimeUtils.getPeriodFrom( wednesday, "nextMonth", 0 ) );
        // "plusMonth31" with 2 ends on 31 March, the last day of the second month after January.
        // "unlim" has no end, so the result is null.
        assertEquals( LocalDate.of( 2024, 3, 31 ), TimeUtils.getPeriodTo( wednesday, "plusMonth31", 2 ) );
        assertNull( TimeUtils.getPeriodTo( wednesday, "unlim", 0 ) );
    }
}
