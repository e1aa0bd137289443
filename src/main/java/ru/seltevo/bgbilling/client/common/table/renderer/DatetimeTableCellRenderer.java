/*
 * Formats dates of several types by one pattern. Date, Calendar and Instant become LocalDateTime
 * in the system default zone, and LocalDate becomes its start of day. Other values are shown with
 * toString, and null is shown as empty text. The default pattern includes seconds, and alignment
 * is centred unless given.
 */
package ru.seltevo.bgbilling.client.common.table.renderer;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.Calendar;
import java.util.Date;

import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Дата/время по шаблону (Date, Calendar, LocalDate, LocalDateTime, Instant).
 */
public class DatetimeTableCellRenderer
	extends DefaultTableCellRenderer
{
	private final DateTimeFormatter formatter;

	public DatetimeTableCellRenderer()
	{
		this( "dd.MM.yyyy HH:mm:ss" );
	}

	public DatetimeTableCellRenderer( String pattern )
	{
		this( pattern, SwingConstants.CENTER );
	}

	public DatetimeTableCellRenderer( String pattern, int alignment )
	{
		// ofPattern throws IllegalArgumentException for a malformed pattern, here at construction.
		formatter = DateTimeFormatter.ofPattern( pattern );
		setHorizontalAlignment( alignment );
	}

	public static DatetimeTableCellRenderer DEFAULT_DDMMYYYY_HHMMSS()
	{
		return new DatetimeTableCellRenderer( "dd.MM.yyyy HH:mm:ss" );
	}

	public static DatetimeTableCellRenderer DEFAULT_DDMMYYYY()
	{
		return new DatetimeTableCellRenderer( "dd.MM.yyyy" );
	}

	@Override
	protected void setValue( Object value )
	{
		TemporalAccessor temporal = null;
		if( value instanceof Date date )
		{
			// Uses getTime rather than toInstant, which java.sql.Date does not support.
			temporal = LocalDateTime.ofInstant( Instant.ofEpochMilli( date.getTime() ), ZoneId.systemDefault() );
		}
		else if( value instanceof Calendar calendar )
		{
			temporal = LocalDateTime.ofInstant( calendar.toInstant(), ZoneId.systemDefault() );
		}
		else if( value instanceof LocalDate localDate )
		{
			// Midnight is added so patterns with time fields format a LocalDate as 00:00:00.
			temporal = localDate.atStartOfDay();
		}
		else if( value instanceof LocalDateTime localDateTime )
		{
			temporal = localDateTime;
		}
		else if( value instanceof Instant instant )
		{
			temporal = LocalDateTime.ofInstant( instant, ZoneId.systemDefault() );
		}
		setText( temporal != null ? formatter.format( temporal ) : value == null ? "" : value.toString() );
	}
}
