/*
 * Date range in which a null bound means open on that side, stored as two java.util.Date values
 * and viewable as Calendar or LocalDate. LocalDate values map to midnight in the system default
 * zone, so all conversions depend on that zone. toString writes "dd.MM.yyyy-dd.MM.yyyy", with an
 * empty side for an open bound, and valueOf parses that text back.
 */
package ru.seltevo.common.model;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Objects;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlTransient;

/**
 * Период дат; пустая граница означает, что период с этой стороны открыт.
 */
public class Period
    implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Shared by parseDate and formatDate so that toString output can be read back by valueOf; the
     * pattern contains no hyphen, which valueOf relies on when splitting.
     */
    private static final String DATE_FORMAT = "dd.MM.yyyy";

    private Date dateFrom;
    private Date dateTo;

    public Period()
    {
    }

    public Period( Date dateFrom, Date dateTo )
    {
        this.dateFrom = dateFrom;
        this.dateTo = dateTo;
    }

    public Period( LocalDate dateFrom, LocalDate dateTo )
    {
        this.dateFrom = toDate( dateFrom );
        this.dateTo = toDate( dateTo );
    }

    /**
     * Период внутри месяца: month - с 0, как в Calendar; день конца больше числа дней месяца
     * означает последний день месяца.
     */
    public Period( int year, int month, int dayFrom, int dayTo )
    {
        // Calendar months are 0-based, so 1 is February; clamping to 1..maxDay turns dayTo 31 in a
        // 28-day February into the 28th and any day below 1 into the 1st.
        Calendar calendar = new GregorianCalendar( year, month, 1 );
        int maxDay = calendar.getActualMaximum( Calendar.DAY_OF_MONTH );
        // GregorianCalendar(year, month, day) sets the time to midnight in the default zone, so
        // both bounds are at the start of their day.
        this.dateFrom = new GregorianCalendar( year, month, Math.max( 1, Math.min( dayFrom, maxDay ) ) ).getTime();
        this.dateTo = new GregorianCalendar( year, month, Math.max( 1, Math.min( dayTo, maxDay ) ) ).getTime();
    }

    @XmlAttribute
    public Date getDateFrom()
    {
        return dateFrom;
    }

    public Period setDateFrom( Date dateFrom )
    {
        this.dateFrom = dateFrom;
        return this;
    }

    @XmlAttribute
    public Date getDateTo()
    {
        return dateTo;
    }

    public Period setDateTo( Date dateTo )
    {
        this.dateTo = dateTo;
        return this;
    }

    /**
     * XmlTransient keeps these derived views out of XML, so only the two Date attributes are
     * written.
     */
    @XmlTransient
    public Calendar getDateFromCalendar()
    {
        // toCalendar builds a new Calendar on each call, so changing it does not change the
        // period.
        return toCalendar( dateFrom );
    }

    @XmlTransient
    public Calendar getDateToCalendar()
    {
        return toCalendar( dateTo );
    }

    @XmlTransient
    public LocalDate getLocalDateFrom()
    {
        return toLocalDate( dateFrom );
    }

    public Period setLocalDateFrom( LocalDate dateFrom )
    {
        this.dateFrom = toDate( dateFrom );
        return this;
    }

    @XmlTransient
    public LocalDate getLocalDateTo()
    {
        return toLocalDate( dateTo );
    }

    public Period setLocalDateTo( LocalDate dateTo )
    {
        this.dateTo = toDate( dateTo );
        return this;
    }

    /**
     * Период из строки вида "dd.MM.yyyy-dd.MM.yyyy" (как её даёт toString); пустая граница - открытая.
     */
    public static Period valueOf( String value )
    {
        if( value == null )
        {
            return null;
        }
        // Limit -1 keeps trailing empty parts, so text ending in a hyphen gives an empty second
        // part and an open end; text without a hyphen gives only a start, and parts after the
        // second are ignored.
        String[] parts = value.split( "-", -1 );
        Period result = new Period();
        result.dateFrom = parseDate( parts[0] );
        result.dateTo = parts.length > 1 ? parseDate( parts[1] ) : null;
        return result;
    }

    protected static Date parseDate( String value )
    {
        if( value == null || value.isBlank() )
        {
            return null;
        }
        try
        {
            // A new formatter on each call, since SimpleDateFormat is not thread-safe; non-lenient
            // parsing rejects day 32 or month 13 instead of rolling them over.
            SimpleDateFormat format = new SimpleDateFormat( DATE_FORMAT );
            format.setLenient( false );
            return format.parse( value.trim() );
        }
        catch( ParseException e )
        {
            // Bad text becomes an unchecked IllegalArgumentException, so valueOf declares no
            // checked exception.
            throw new IllegalArgumentException( "Неверная дата: " + value, e );
        }
    }

    protected static String formatDate( Date date )
    {
        // A null bound becomes an empty string, which parseDate reads back as null.
        return date == null ? "" : new SimpleDateFormat( DATE_FORMAT ).format( date );
    }

    protected static Calendar toCalendar( Date date )
    {
        if( date == null )
        {
            return null;
        }
        Calendar result = new GregorianCalendar();
        result.setTime( date );
        return result;
    }

    protected static LocalDate toLocalDate( Date date )
    {
        if( date == null )
        {
            return null;
        }
        // java.sql.Date throws UnsupportedOperationException from toInstant, so it is converted
        // through its own toLocalDate.
        if( date instanceof java.sql.Date sqlDate )
        {
            return sqlDate.toLocalDate();
        }
        // Other dates are read in the system default zone, the same zone toDate uses, so a
        // LocalDate survives a round trip unchanged.
        return date.toInstant().atZone( ZoneId.systemDefault() ).toLocalDate();
    }

    protected static Date toDate( LocalDate date )
    {
        return date == null ? null : Date.from( date.atStartOfDay( ZoneId.systemDefault() ).toInstant() );
    }

    @Override
    public int hashCode()
    {
        return Objects.hash( dateFrom, dateTo );
    }

    @Override
    public boolean equals( Object obj )
    {
        if( this == obj )
        {
            return true;
        }
        // Exact class check, so a Period never equals a PeriodWithTime with the same bounds.
        if( obj == null || getClass() != obj.getClass() )
        {
            return false;
        }
        Period other = (Period)obj;
        return Objects.equals( dateFrom, other.dateFrom ) && Objects.equals( dateTo, other.dateTo );
    }

    @Override
    public String toString()
    {
        // Open bounds print as nothing, so a fully open period prints "-", which valueOf parses
        // back to two null bounds.
        return formatDate( dateFrom ) + "-" + formatDate( dateTo );
    }
}
