/*
 * Period subclass that keeps the time of day, converting to and from LocalDateTime in the system
 * default zone; its setters return PeriodWithTime so chained calls keep the subtype.
 */
package ru.seltevo.common.model;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

import jakarta.xml.bind.annotation.XmlTransient;

/**
 * Период с точностью до времени.
 */
public class PeriodWithTime
    extends Period
{
    private static final long serialVersionUID = 1L;

    public PeriodWithTime()
    {
    }

    public PeriodWithTime( Date dateFrom, Date dateTo )
    {
        super( dateFrom, dateTo );
    }

    public PeriodWithTime( LocalDateTime dateFrom, LocalDateTime dateTo )
    {
        // Overload resolution picks this class's LocalDateTime toDate, which keeps the time, not
        // the inherited LocalDate one that uses midnight.
        super( toDate( dateFrom ), toDate( dateTo ) );
    }

    /**
     * Covariant override only narrowing the return type for chaining.
     */
    @Override
    public PeriodWithTime setDateFrom( Date dateFrom )
    {
        super.setDateFrom( dateFrom );
        return this;
    }

    @Override
    public PeriodWithTime setDateTo( Date dateTo )
    {
        super.setDateTo( dateTo );
        return this;
    }

    /**
     * Keeps the time of day, unlike the inherited getLocalDateFrom, which returns only the date.
     */
    @XmlTransient
    public LocalDateTime getLocalDateTimeFrom()
    {
        return toLocalDateTime( getDateFrom() );
    }

    public PeriodWithTime setLocalDateTimeFrom( LocalDateTime dateFrom )
    {
        super.setDateFrom( toDate( dateFrom ) );
        return this;
    }

    @XmlTransient
    public LocalDateTime getLocalDateTimeTo()
    {
        return toLocalDateTime( getDateTo() );
    }

    public PeriodWithTime setLocalDateTimeTo( LocalDateTime dateTo )
    {
        super.setDateTo( toDate( dateTo ) );
        return this;
    }

    private static Date toDate( LocalDateTime time )
    {
        return time == null ? null : Date.from( time.atZone( ZoneId.systemDefault() ).toInstant() );
    }

    private static LocalDateTime toLocalDateTime( Date date )
    {
        // Copying into a plain Date first lets a java.sql.Date bound convert, since its own
        // toInstant would throw.
        return date == null ? null : new Date( date.getTime() ).toInstant().atZone( ZoneId.systemDefault() ).toLocalDateTime();
    }
}
