/*
 * Checks a time condition built from bit masks for month, weekday and hour, where masks of zero
 * accept any moment.
 */
package seltevo.billing.server.processor;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

public class LC_TimeConditionTest
{
    @Test
    public void zeroMasksMatchAnyTime()
    {
        // Every mask is zero, so no field limits the match.
        LC_TimeCondition condition = new LC_TimeCondition(0, 0, 0, 0);
        assertTrue(condition.check_month(Calendar.DECEMBER));
        assertTrue(condition.check(new GregorianCalendar(2026, Calendar.DECEMBER, 12, 23, 0)));
    }

    @Test
    public void masksSelectMonthWeekdayAndHour()
    {
        // January only, Monday only, 9 and 10 o'clock
        LC_TimeCondition condition = new LC_TimeCondition(1, 1, 0, (1 << 9) | (1 << 10));
        assertTrue(condition.check_month(Calendar.JANUARY));
        assertFalse(condition.check_month(Calendar.FEBRUARY));
        // 2026-01-05 is a Monday
        assertTrue(condition.check(2026, Calendar.JANUARY, 5, 9));
        // Same Monday, but hour 11 has no bit in the mask 512 | 1024 = 1536, so it fails.
        assertFalse(condition.check(2026, Calendar.JANUARY, 5, 11));
        // Hour 9 is allowed, but day 6 is not a Monday, so the weekday mask rejects it.
        assertFalse(condition.check(2026, Calendar.JANUARY, 6, 9));
    }
}
