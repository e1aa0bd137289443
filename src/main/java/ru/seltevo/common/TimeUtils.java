/*
 * Static helpers for dates: conversions between Date, Calendar, the java.sql types and java.time,
 * formatting and parsing with fixed patterns, truncating and shifting calendars, day-level
 * comparisons, period bounds chosen by mode strings, fractions of a period, and time masks. Each
 * conversion between an instant and local fields goes through zone(), the JVM default zone. Day
 * comparisons reduce both sides to an epoch-day number with dayNumber, so the time of day is
 * ignored. The clear_*, floor and moveTo* methods change the Calendar they are given, while
 * getNextDay, getPrevDay, getStartMonth, getEndMonth and plusPeriod work on a clone.
 */
package ru.seltevo.common;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.common.model.Period;

/**
 * Преобразования и сравнения дат: {@link Date}, {@link Calendar}, java.sql-типы, java.time.
 * Все методы принимают null и возвращают на него null (или пустую строку при форматировании).
 */
public class TimeUtils
{
    public static final String DATE_FORMAT_PATTERN_DDMMYYYY = "dd.MM.yyyy";

    public static final String DATE_FORMAT_PATTERN_DDMMYYYY_HHMMSS = "dd.MM.yyyy HH:mm:ss";

    /**
     * Index 0 is January, the same numbering Calendar.MONTH uses.
     */
    public static final String[] monthNames = { "Январь", "Февраль", "Март", "Апрель", "Май", "Июнь", "Июль", "Август",
                                                "Сентябрь", "Октябрь", "Ноябрь", "Декабрь" };

    /**
     * Local-date results depend on this zone, so changing the JVM default zone moves day
     * boundaries for every Date-based method below.
     */
    private static ZoneId zone()
    {
        return ZoneId.systemDefault();
    }

    // преобразования

    public static java.sql.Date convertDateToSqlDate( Date date )
    {
        // The full millisecond value is kept, so the result still carries the time of day.
        return date == null ? null : new java.sql.Date( date.getTime() );
    }

    public static Timestamp convertDateToTimestamp( Date date )
    {
        return date == null ? null : new Timestamp( date.getTime() );
    }

    public static GregorianCalendar convertDateToCalendar( Date date )
    {
        if( date == null )
        {
            return null;
        }
        // The calendar takes the default zone and locale, and setTimeInMillis keeps the exact
        // instant.
        GregorianCalendar result = new GregorianCalendar();
        result.setTimeInMillis( date.getTime() );
        return result;
    }

    public static LocalDate convertDateToLocalDate( Date date )
    {
        if( date == null )
        {
            return null;
        }
        // java.sql.Date.toInstant throws UnsupportedOperationException, so SQL dates take this
        // branch and use their own toLocalDate.
        if( date instanceof java.sql.Date )
        {
            return ((java.sql.Date)date).toLocalDate();
        }
        return date.toInstant().atZone( zone() ).toLocalDate();
    }

    public static LocalDateTime convertDateToLocalDateTime( Date date )
    {
        return date == null ? null : LocalDateTime.ofInstant( java.time.Instant.ofEpochMilli( date.getTime() ), zone() );
    }

    public static Date convertSqlDateToDate( java.sql.Date date )
    {
        return date == null ? null : new Date( date.getTime() );
    }

    public static Date convertTimestampToDate( Timestamp timestamp )
    {
        return timestamp == null ? null : new Date( timestamp.getTime() );
    }

    public static Calendar convertTimestampToCalendar( Timestamp timestamp )
    {
        // Timestamp extends Date, so the Date overload is reused; only millisecond precision is
        // carried into the calendar.
        return convertDateToCalendar( timestamp );
    }

    public static LocalDateTime convertTimestampToLocalDateTime( Timestamp timestamp )
    {
        // Keeps nanoseconds and uses the default zone, as the Date-based conversion does.
        return timestamp == null ? null : timestamp.toLocalDateTime();
    }

    public static Date convertCalendarToDate( Calendar calendar )
    {
        return calendar == null ? null : calendar.getTime();
    }

    public static java.sql.Date convertCalendarToSqlDate( Calendar calendar )
    {
        return calendar == null ? null : new java.sql.Date( calendar.getTimeInMillis() );
    }

    public static Timestamp convertCalendarToTimestamp( Calendar calendar )
    {
        return calendar == null ? null : new Timestamp( calendar.getTimeInMillis() );
    }

    public static java.sql.Date convertLocalDateToSqlDate( LocalDate date )
    {
        return date == null ? null : java.sql.Date.valueOf( date );
    }

    public static Date convertLocalDateToDate( LocalDate date )
    {
        // atStartOfDay in the zone yields midnight, or the first valid time of that day if a clock
        // change skips midnight.
        return date == null ? null : Date.from( date.atStartOfDay( zone() ).toInstant() );
    }

    public static Timestamp convertLocalDateToTimestamp( LocalDate date )
    {
        // Timestamp.valueOf also reads the LocalDateTime in the default zone, so this matches
        // convertLocalDateToDate.
        return date == null ? null : Timestamp.valueOf( date.atStartOfDay() );
    }

    public static Calendar convertLocalDateToCalendar( LocalDate date )
    {
        return convertDateToCalendar( convertLocalDateToDate( date ) );
    }

    public static Calendar convertLocalDateTimeToCalendar( LocalDateTime dateTime )
    {
        return convertDateToCalendar( convertLocalDateTimeToDate( dateTime ) );
    }

    public static Date convertLocalDateTimeToDate( LocalDateTime dateTime )
    {
        return dateTime == null ? null : Date.from( dateTime.atZone( zone() ).toInstant() );
    }

    /**
     * Дата в формате dd.MM.yyyy (или yyyy-MM-dd) в календарь; null для пустой или неверной строки.
     */
    public static Calendar convertStringToCalendar( String value )
    {
        if( Utils.isBlankString( value ) )
        {
            return null;
        }
        // Parsing is strict, so a yyyy-MM-dd string fails the dotted pattern and reaches the
        // second attempt; a string that fails both gives null.
        Calendar result = parseCalendar( value.trim(), DATE_FORMAT_PATTERN_DDMMYYYY );
        return result != null ? result : parseCalendar( value.trim(), "yyyy-MM-dd" );
    }

    // форматирование и разбор

    public static DateFormat getDateFormat( String pattern )
    {
        // A new SimpleDateFormat is made on each call because instances are not thread-safe; the
        // caller owns the returned object.
        return new SimpleDateFormat( pattern );
    }

    public static String format( Date date, String pattern )
    {
        // A fresh formatter per call keeps concurrent callers from sharing mutable
        // SimpleDateFormat state.
        return date == null ? "" : new SimpleDateFormat( pattern ).format( date );
    }

    public static String format( Date date, DateFormat format )
    {
        return date == null ? "" : format.format( date );
    }

    public static String format( Calendar calendar, String pattern )
    {
        return calendar == null ? "" : format( calendar.getTime(), pattern );
    }

    public static String format( LocalDate date, String pattern )
    {
        return date == null ? "" : date.format( DateTimeFormatter.ofPattern( pattern ) );
    }

    public static String format( LocalDateTime dateTime, String pattern )
    {
        return dateTime == null ? "" : dateTime.format( DateTimeFormatter.ofPattern( pattern ) );
    }

    public static String formatDate( Date date )
    {
        return format( date, DATE_FORMAT_PATTERN_DDMMYYYY );
    }

    public static String formatDate( Calendar calendar )
    {
        return format( calendar, DATE_FORMAT_PATTERN_DDMMYYYY );
    }

    public static String formatDate( LocalDate date )
    {
        return format( date, DATE_FORMAT_PATTERN_DDMMYYYY );
    }

    public static String formatFullDate( Date date )
    {
        return format( date, DATE_FORMAT_PATTERN_DDMMYYYY_HHMMSS );
    }

    public static String formatFullDate( Calendar calendar )
    {
        return format( calendar, DATE_FORMAT_PATTERN_DDMMYYYY_HHMMSS );
    }

    public static String formatFullDate( LocalDateTime dateTime )
    {
        return format( dateTime, DATE_FORMAT_PATTERN_DDMMYYYY_HHMMSS );
    }

    public static String formatSQLDate( Date date )
    {
        return format( date, "yyyy-MM-dd" );
    }

    public static String formatSQLDate( Calendar calendar )
    {
        return format( calendar, "yyyy-MM-dd" );
    }

    /**
     * Период "dd.MM.yyyy - dd.MM.yyyy"; открытая граница - пустая строка.
     */
    public static String formatPeriod( Date dateFrom, Date dateTo )
    {
        return formatDate( dateFrom ) + " - " + formatDate( dateTo );
    }

    public static String formatPeriod( Calendar dateFrom, Calendar dateTo )
    {
        return formatDate( dateFrom ) + " - " + formatDate( dateTo );
    }

    public static String formatPeriod( Period period )
    {
        return period == null ? "" : formatPeriod( period.getDateFrom(), period.getDateTo() );
    }

    /**
     * Период с временем: "dd.MM.yyyy HH:mm:ss - dd.MM.yyyy HH:mm:ss".
     */
    public static String formatPeriodWithTime( Period period )
    {
        if( period == null )
        {
            return "";
        }
        return formatFullDate( period.getDateFrom() ) + " - " + formatFullDate( period.getDateTo() );
    }

    /**
     * Длительность в секундах строкой "[N дн. ]HH:mm:ss".
     */
    public static String formatDeltaTime( long seconds )
    {
        // Example: 90061 seconds gives days = 1 and rest = 3661, so the result is "1 дн.
        // 01:01:01"; 3600 gives "01:00:00" without a day part.
        long days = seconds / 86400;
        long rest = seconds % 86400;
        String time = String.format( "%02d:%02d:%02d", rest / 3600, (rest % 3600) / 60, rest % 60 );
        return days > 0 ? days + " дн. " + time : time;
    }

    public static Date parseDate( String value, String pattern )
    {
        // A null zone leaves the formatter on the default zone.
        return parseDate( value, pattern, null );
    }

    /**
     * Разбор даты форматом; null для пустой или неверной строки.
     */
    public static Date parseDate( String value, DateFormat format )
    {
        if( Utils.isBlankString( value ) )
        {
            return null;
        }
        try
        {
            // The caller's DateFormat keeps its own leniency and zone; unlike the pattern
            // overload, it is not made strict here.
            return format.parse( value.trim() );
        }
        catch( ParseException ex )
        {
            return null;
        }
    }

    /**
     * Разбор даты по шаблону; null для пустой или неверной строки.
     */
    public static Date parseDate( String value, String pattern, TimeZone timeZone )
    {
        if( Utils.isBlankString( value ) )
        {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat( pattern );
        // Strict parsing rejects out-of-range fields such as day 32 or month 13 instead of rolling
        // them into the next month. DateFormat.parse still ignores trailing text after a match.
        format.setLenient( false );
        if( timeZone != null )
        {
            format.setTimeZone( timeZone );
        }
        try
        {
            return format.parse( value.trim() );
        }
        catch( ParseException ex )
        {
            return null;
        }
    }

    public static Calendar parseCalendar( String value, String pattern )
    {
        // A null or unparsable string gives null, because the converters pass null through.
        return convertDateToCalendar( parseDate( value, pattern ) );
    }

    public static LocalDate parseLocalDate( String value, String pattern )
    {
        return convertDateToLocalDate( parseDate( value, pattern ) );
    }

    // обрезка и сдвиги

    public static Calendar clear_HOUR_MIN_MIL_SEC( Calendar calendar )
    {
        if( calendar != null )
        {
            // HOUR_OF_DAY is used rather than HOUR, so an afternoon time goes to midnight, not
            // noon.
            calendar.set( Calendar.HOUR_OF_DAY, 0 );
            clear_MIN_MIL_SEC( calendar );
        }
        return calendar;
    }

    public static Date clear_HOUR_MIN_MIL_SEC( Date date )
    {
        // The Date overload works on a new calendar and returns a new Date; the Calendar overload
        // changes its argument and returns it.
        return convertCalendarToDate( clear_HOUR_MIN_MIL_SEC( convertDateToCalendar( date ) ) );
    }

    public static Calendar clear_MIN_MIL_SEC( Calendar calendar )
    {
        if( calendar != null )
        {
            calendar.set( Calendar.MINUTE, 0 );
            calendar.set( Calendar.SECOND, 0 );
            calendar.set( Calendar.MILLISECOND, 0 );
        }
        return calendar;
    }

    public static Date clear_MIN_MIL_SEC( Date date )
    {
        return convertCalendarToDate( clear_MIN_MIL_SEC( convertDateToCalendar( date ) ) );
    }

    /**
     * Обнуляет все поля календаря младше {@code field} (MONTH - начало месяца, WEEK_OF_YEAR - начало недели...).
     */
    public static void floor( Calendar calendar, int field )
    {
        switch( field )
        {
            // YEAR sets January and then falls through to the MONTH case, which sets day 1 and
            // clears the time.
            case Calendar.YEAR:
                calendar.set( Calendar.MONTH, Calendar.JANUARY );
            case Calendar.MONTH:
                calendar.set( Calendar.DAY_OF_MONTH, 1 );
                clear_HOUR_MIN_MIL_SEC( calendar );
                break;
            case Calendar.WEEK_OF_YEAR:
            case Calendar.WEEK_OF_MONTH:
                clear_HOUR_MIN_MIL_SEC( calendar );
                // The time is cleared first, then DAY_OF_WEEK moves the calendar to the first day
                // of its current week. That day comes from the calendar's locale, for example
                // Monday or Sunday.
                calendar.set( Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek() );
                break;
            case Calendar.DAY_OF_MONTH:
            case Calendar.DAY_OF_YEAR:
            case Calendar.DAY_OF_WEEK:
                clear_HOUR_MIN_MIL_SEC( calendar );
                break;
            case Calendar.HOUR:
            case Calendar.HOUR_OF_DAY:
                clear_MIN_MIL_SEC( calendar );
                break;
            // No break here: MINUTE clears seconds and then falls through to clear milliseconds.
            // Fields not listed leave the calendar unchanged.
            case Calendar.MINUTE:
                calendar.set( Calendar.SECOND, 0 );
            case Calendar.SECOND:
                calendar.set( Calendar.MILLISECOND, 0 );
                break;
            default:
                break;
        }
    }

    public static long rountToSeconds( long millis )
    {
        // floorMod rounds toward negative infinity: 1500 gives 1000 and -1500 gives -2000.
        return millis - Math.floorMod( millis, 1000L );
    }

    public static Calendar getNextDay( Calendar calendar )
    {
        if( calendar == null )
        {
            return null;
        }
        // The clone leaves the caller's calendar unchanged, and add, unlike roll, carries over
        // month and year boundaries.
        Calendar result = (Calendar)calendar.clone();
        result.add( Calendar.DAY_OF_YEAR, 1 );
        return result;
    }

    public static Date getNextDay( Date date )
    {
        return convertCalendarToDate( getNextDay( convertDateToCalendar( date ) ) );
    }

    public static Calendar getPrevDay( Calendar calendar )
    {
        if( calendar == null )
        {
            return null;
        }
        Calendar result = (Calendar)calendar.clone();
        result.add( Calendar.DAY_OF_YEAR, -1 );
        return result;
    }

    public static Date getPrevDay( Date date )
    {
        return convertCalendarToDate( getPrevDay( convertDateToCalendar( date ) ) );
    }

    public static void moveToStartNextDay( Calendar calendar )
    {
        // This changes the argument in place and needs a non-null calendar.
        calendar.add( Calendar.DAY_OF_YEAR, 1 );
        clear_HOUR_MIN_MIL_SEC( calendar );
    }

    public static void moveToEndOfMonth( Calendar calendar )
    {
        // getActualMaximum gives 28 to 31 depending on the month and leap year; the time of day is
        // left as it is.
        calendar.set( Calendar.DAY_OF_MONTH, calendar.getActualMaximum( Calendar.DAY_OF_MONTH ) );
    }

    /**
     * Первый день месяца даты (время обнулено), новый объект.
     */
    public static Calendar getStartMonth( Calendar calendar )
    {
        if( calendar == null )
        {
            return null;
        }
        Calendar result = (Calendar)calendar.clone();
        result.set( Calendar.DAY_OF_MONTH, 1 );
        return clear_HOUR_MIN_MIL_SEC( result );
    }

    public static Date getStartMonth( Date date )
    {
        return convertCalendarToDate( getStartMonth( convertDateToCalendar( date ) ) );
    }

    /**
     * Последний день месяца даты (время обнулено), новый объект.
     */
    public static Calendar getEndMonth( Calendar calendar )
    {
        if( calendar == null )
        {
            return null;
        }
        // Starting from getStartMonth gives a cleared time and a separate object before moving to
        // the last day.
        Calendar result = getStartMonth( calendar );
        moveToEndOfMonth( result );
        return result;
    }

    public static Date getEndMonth( Date date )
    {
        return convertCalendarToDate( getEndMonth( convertDateToCalendar( date ) ) );
    }

    /**
     * Календарь, сдвинутый на {@code amount} единиц поля {@code field} (поле Calendar), новый объект.
     */
    public static Calendar plusPeriod( Calendar calendar, int field, int amount )
    {
        if( calendar == null )
        {
            return null;
        }
        Calendar result = (Calendar)calendar.clone();
        // add normalises overflow; adding one month to day 31 lands on day 30 in a 30-day month.
        result.add( field, amount );
        return result;
    }

    /**
     * Начало периода от даты {@code date} по режиму шаблона: currentDate - сама дата, nextDate - следующий день,
     * nextWeek - следующий понедельник, nextMonth/nextYear - 1 число следующего месяца/года, plusDay/plusMonth/plusYear -
     * дата плюс {@code value} дней/месяцев/лет, plusMonth1/plusYear1 - то же, с начала месяца/года; иной режим - сама дата.
     */
    public static LocalDate getPeriodFrom( LocalDate date, String mode, int value )
    {
        if( date == null || mode == null )
        {
            // A null mode returns the date unchanged, whereas getPeriodTo returns null, an open
            // end.
            return date;
        }
        switch( mode )
        {
            case "nextDate":
                return date.plusDays( 1 );
            case "nextWeek":
                // next is strictly after, so a Monday moves to the Monday seven days later.
                return date.with( TemporalAdjusters.next( DayOfWeek.MONDAY ) );
            case "nextMonth":
                return date.plusMonths( 1 ).withDayOfMonth( 1 );
            case "nextYear":
                return date.plusYears( 1 ).withDayOfYear( 1 );
            case "plusDay":
                return date.plusDays( value );
            case "plusMonth":
                return date.plusMonths( value );
            case "plusMonth1":
                // With value 0 this gives the first day of the date's own month.
                return date.plusMonths( value ).withDayOfMonth( 1 );
            case "plusYear":
                return date.plusYears( value );
            case "plusYear1":
                return date.plusYears( value ).withDayOfYear( 1 );
            default:
                return date;
        }
    }

    /**
     * Конец периода от его начала {@code dateFrom} по режиму шаблона: unlim - без конца (null), currentDate - день начала,
     * nextDate - следующий день, endWeek/endMonth/endYear - воскресенье/конец месяца/конец года начала,
     * plusDay/plusMonth/plusYear - начало плюс {@code value} дней/месяцев/лет, plusMonth31/plusYear31 - то же, до конца
     * месяца/года; иной режим - без конца.
     */
    public static LocalDate getPeriodTo( LocalDate dateFrom, String mode, int value )
    {
        if( dateFrom == null || mode == null )
        {
            // null means the period has no end.
            return null;
        }
        switch( mode )
        {
            case "currentDate":
                return dateFrom;
            case "nextDate":
                return dateFrom.plusDays( 1 );
            case "endWeek":
                // nextOrSame keeps a Sunday as it is.
                return dateFrom.with( TemporalAdjusters.nextOrSame( DayOfWeek.SUNDAY ) );
            case "endMonth":
                return dateFrom.with( TemporalAdjusters.lastDayOfMonth() );
            case "endYear":
                return dateFrom.with( TemporalAdjusters.lastDayOfYear() );
            case "plusDay":
                return dateFrom.plusDays( value );
            case "plusMonth":
                return dateFrom.plusMonths( value );
            case "plusMonth31":
                // With value 0 this gives the last day of the start month.
                return dateFrom.plusMonths( value ).with( TemporalAdjusters.lastDayOfMonth() );
            case "plusYear":
                return dateFrom.plusYears( value );
            case "plusYear31":
                return dateFrom.plusYears( value ).with( TemporalAdjusters.lastDayOfYear() );
            default:
                return null;
        }
    }

    // сравнения

    private static long dayNumber( Calendar calendar )
    {
        // Built from the calendar's own fields, so its zone is respected; MONTH is 0-based, hence
        // the +1. A null calendar throws NullPointerException.
        return LocalDate.of( calendar.get( Calendar.YEAR ), calendar.get( Calendar.MONTH ) + 1,
                             calendar.get( Calendar.DAY_OF_MONTH ) ).toEpochDay();
    }

    private static long dayNumber( Date date )
    {
        // A null date throws NullPointerException here; the comparison methods that call this need
        // non-null arguments.
        return convertDateToLocalDate( date ).toEpochDay();
    }

    /**
     * date1 раньше date2 (с точностью до дня).
     */
    public static boolean dateBefore( Calendar date1, Calendar date2 )
    {
        return dayNumber( date1 ) < dayNumber( date2 );
    }

    public static boolean dateBefore( Date date1, Date date2 )
    {
        return dayNumber( date1 ) < dayNumber( date2 );
    }

    public static boolean dateBeforeOrEq( Calendar date1, Calendar date2 )
    {
        return dayNumber( date1 ) <= dayNumber( date2 );
    }

    public static boolean dateBeforeOrEq( Date date1, Date date2 )
    {
        return dayNumber( date1 ) <= dayNumber( date2 );
    }

    public static boolean dateEqual( Calendar date1, Calendar date2 )
    {
        if( date1 == null || date2 == null )
        {
            // Two nulls are equal and one null is not; only the dateEqual overloads accept null.
            return date1 == date2;
        }
        return dayNumber( date1 ) == dayNumber( date2 );
    }

    public static boolean dateEqual( Date date1, Date date2 )
    {
        if( date1 == null || date2 == null )
        {
            return date1 == date2;
        }
        return dayNumber( date1 ) == dayNumber( date2 );
    }

    /**
     * Дата в периоде [from, to] с точностью до дня; null-граница открыта.
     */
    public static boolean dateInRange( Calendar date, Calendar from, Calendar to )
    {
        // Null bounds are open, but the date itself must not be null once a bound is set.
        return (from == null || dateBeforeOrEq( from, date )) && (to == null || dateBeforeOrEq( date, to ));
    }

    public static boolean dateInRange( Date date, Date from, Date to )
    {
        return (from == null || dateBeforeOrEq( from, date )) && (to == null || dateBeforeOrEq( date, to ));
    }

    /**
     * Сравнение календарей по полям от года до {@code field} включительно (YEAR, MONTH, DAY_OF_MONTH, HOUR_OF_DAY, MINUTE, SECOND).
     */
    public static int compare( Calendar calendar1, Calendar calendar2, int field )
    {
        // MILLISECOND closes the list, so a field not in it, such as DAY_OF_YEAR, compares all
        // seven. Values are read in each calendar's own zone, so the comparison is by local
        // fields, not instants.
        int[] fields = { Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY, Calendar.MINUTE,
                         Calendar.SECOND, Calendar.MILLISECOND };
        for( int f : fields )
        {
            int result = Integer.compare( calendar1.get( f ), calendar2.get( f ) );
            if( result != 0 )
            {
                return result;
            }
            if( f == field )
            {
                break;
            }
        }
        return 0;
    }

    /**
     * Число дней от date1 до date2 (с точностью до дня; отрицательное, если date2 раньше).
     */
    public static int daysDelta( Calendar date1, Calendar date2 )
    {
        // Same day gives 0, and swapping the arguments flips the sign.
        return (int)(dayNumber( date2 ) - dayNumber( date1 ));
    }

    public static int daysDelta( Date date1, Date date2 )
    {
        return (int)(dayNumber( date2 ) - dayNumber( date1 ));
    }

    /**
     * Число месяцев от месяца date1 до месяца date2.
     */
    public static int monthsDelta( Calendar date1, Calendar date2 )
    {
        // Day of month is ignored: from month 11 of one year to month 0 of the next gives 1 * 12 +
        // 0 - 11 = 1.
        return (date2.get( Calendar.YEAR ) - date1.get( Calendar.YEAR )) * 12 + date2.get( Calendar.MONTH )
               - date1.get( Calendar.MONTH );
    }

    public static int monthsDelta( Date date1, Date date2 )
    {
        // Null arguments throw NullPointerException in monthsDelta.
        return monthsDelta( convertDateToCalendar( date1 ), convertDateToCalendar( date2 ) );
    }

    /**
     * Доля периода [periodFrom, periodTo] (в днях, границы включаются), покрытая [from, to];
     * null-граница интервала - граница периода.
     */
    public static float getPart( Calendar from, Calendar to, Calendar periodFrom, Calendar periodTo )
    {
        long pFrom = dayNumber( periodFrom );
        long pTo = dayNumber( periodTo );
        long iFrom = from == null ? pFrom : Math.max( pFrom, dayNumber( from ) );
        long iTo = to == null ? pTo : Math.min( pTo, dayNumber( to ) );
        if( iTo < iFrom )
        {
            return 0;
        }
        // Both ends count, hence +1: in a 30-day period, an interval covering days 10 to 19 gives
        // 10 / 30 ≈ 0.333.
        return (float)(iTo - iFrom + 1) / (float)(pTo - pFrom + 1);
    }

    /**
     * Доля периода [periodFrom, periodTo) в миллисекундах, покрытая [from, to); 0 как граница интервала - открытая граница.
     */
    public static float getPart( long from, long to, long periodFrom, long periodTo )
    {
        // This guard also prevents division by zero for an empty or reversed period.
        if( periodTo <= periodFrom )
        {
            return 0;
        }
        // Any non-positive bound is open. Ends are exclusive, so period 1000..3000 and interval
        // 1500..2500 give 1000 / 2000 = 0.5.
        long iFrom = from <= 0 ? periodFrom : Math.max( from, periodFrom );
        long iTo = to <= 0 ? periodTo : Math.min( to, periodTo );
        if( iTo <= iFrom )
        {
            return 0;
        }
        return (float)(iTo - iFrom) / (float)(periodTo - periodFrom);
    }

    /**
     * Проверка масок времени (0 - любое значение): часы - бит часа (0-23), дни недели - бит (день - 1),
     * где понедельник - 1; месяцы - бит (месяц - 1); дни месяца - бит (день - 1).
     */
    public static boolean checkMasks( Calendar time, long hourMask, long dayOfWeekMask, long monthMask, long dayMask )
    {
        // Calendar counts Sunday = 1 to Saturday = 7; the formula gives Monday (2) -> 1 and Sunday
        // (1) -> 7, so Monday is bit 0 and Sunday bit 6.
        int dayOfWeek = (time.get( Calendar.DAY_OF_WEEK ) + 5) % 7 + 1;
        return checkMask( hourMask, time.get( Calendar.HOUR_OF_DAY ) )
               && checkMask( dayOfWeekMask, dayOfWeek - 1 )
               && checkMask( monthMask, time.get( Calendar.MONTH ) )
               && checkMask( dayMask, time.get( Calendar.DAY_OF_MONTH ) - 1 );
    }

    private static boolean checkMask( long mask, int bit )
    {
        // 1L makes the shift a 64-bit shift, so bit positions above 31 are tested correctly.
        return mask == 0 || (mask & (1L << bit)) != 0;
    }

    /**
     * Начало периода не позже конца; иначе - ошибка для пользователя.
     */
    public static void checkPeriod( Date dateFrom, Date dateTo )
        throws BGMessageException
    {
        // The comparison is by day, so the same day with a later start time passes; a null bound
        // skips the check.
        if( dateFrom != null && dateTo != null && dateBefore( dateTo, dateFrom ) )
        {
            throw new BGMessageException( "Дата начала периода больше даты окончания" );
        }
    }

    public static void checkPeriod( Calendar dateFrom, Calendar dateTo )
        throws BGMessageException
    {
        // Calendars become Dates and are then read in the default zone, not in the calendars' own
        // zones.
        checkPeriod( convertCalendarToDate( dateFrom ), convertCalendarToDate( dateTo ) );
    }

    /**
     * Пересекаются ли периоды (с точностью до дня; null-граница открыта).
     */
    public static boolean checkPeriodIntervalsIntersection( Period period1, Period period2 )
    {
        // Both periods must be non-null; periods that only touch on one day count as intersecting.
        return (period1.getDateTo() == null || period2.getDateFrom() == null
                || dateBeforeOrEq( period2.getDateFrom(), period1.getDateTo() ))
               && (period2.getDateTo() == null || period1.getDateFrom() == null
                   || dateBeforeOrEq( period1.getDateFrom(), period2.getDateTo() ));
    }
}
