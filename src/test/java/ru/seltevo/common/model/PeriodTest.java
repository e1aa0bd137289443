/*
 * Tests building a period from year, month and day numbers, the string round trip of a period with
 * an open end, and the SQL LIMIT text and page count of a Page.
 */
package ru.seltevo.common.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.time.LocalDate;

import org.junit.jupiter.api.Test;

public class PeriodTest
{
    @Test
    public void monthPeriodEndsOnLastDay()
    {
        // день конца 32 - последний день месяца (февраль 2024 - високосный)
        Period period = new Period( 2024, 1, 1, 32 );
        // Month index 1 gives February, so months are counted from 0 here.
        assertEquals( LocalDate.of( 2024, 2, 1 ), period.getLocalDateFrom() );
        assertEquals( LocalDate.of( 2024, 2, 29 ), period.getLocalDateTo() );
    }

    @Test
    public void stringRoundTripKeepsOpenEnd()
    {
        // toString followed by valueOf must keep the missing end as null rather than fill in a
        // date.
        Period period = Period.valueOf( new Period( LocalDate.of( 2025, 3, 10 ), null ).toString() );
        assertEquals( LocalDate.of( 2025, 3, 10 ), period.getLocalDateFrom() );
        assertNull( period.getDateTo() );
    }

    @Test
    public void pageLimit()
    {
        // Page 3 with 25 rows per page skips 2 × 25 = 50 rows. A page size of -1 adds no LIMIT at
        // all.
        assertEquals( " LIMIT 50, 25", Page.toSqlLimit( new Page( 3, 25 ) ) );
        assertEquals( "", Page.toSqlLimit( new Page( 1, -1 ) ) );
        Page page = new Page( 1, 25 );
        page.setRecordCount( 51 );
        // 51 records at 25 per page need 3 pages, and the last page holds one record.
        assertEquals( 3, page.getPageCount() );
    }
}
