/*
 * A "from" and "to" date pair made of two BGControlPanelDate fields labelled "с" and "по", with a
 * titled border "Период" unless it is turned off. Each accessor delegates to date1 or date2, while
 * listeners and enabled state are applied to both fields. getPeriod and setPeriod convert the pair
 * to and from a Period, and subclasses change the date pattern or override getDateTo.
 */
package ru.seltevo.bgbilling.client.common;

import java.awt.FlowLayout;
import java.awt.event.ActionListener;
import java.time.LocalDate;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JPanel;

import ru.seltevo.common.model.Period;

/**
 * Период: дата начала и окончания (пустая дата - открытая граница).
 */
public class BGControlPanelPeriod
	extends JPanel
{
	/**
	 * These are protected so subclasses can read and set the fields directly.
	 */
	protected final BGControlPanelDate date1;
	protected final BGControlPanelDate date2;

	public BGControlPanelPeriod()
	{
		this( "dd.MM.yyyy", true );
	}

	/**
	 * The same pattern applies to both fields; border chooses whether the "Период" title frame is
	 * drawn.
	 */
	protected BGControlPanelPeriod( String pattern, boolean border )
	{
		super( new FlowLayout( FlowLayout.LEFT, 2, 0 ) );
		date1 = new BGControlPanelDate( pattern, false );
		date2 = new BGControlPanelDate( pattern, false );
		if( border )
		{
			setBorder( new BGTitleBorder( "Период" ) );
		}
		add( new JLabel( "с" ) );
		add( date1 );
		add( new JLabel( "по" ) );
		add( date2 );
	}

	public void addActionListener( ActionListener listener )
	{
		// One listener is attached to both fields, so it hears a change in either date.
		date1.addActionListener( listener );
		date2.addActionListener( listener );
	}

	@Override
	public void setEnabled( boolean enabled )
	{
		// JPanel.setEnabled does not cascade to its children, so both fields are switched
		// explicitly.
		super.setEnabled( enabled );
		date1.setEnabled( enabled );
		date2.setEnabled( enabled );
	}

	public String getDateString1()
	{
		return date1.getDateString();
	}

	public String getDateString2()
	{
		return date2.getDateString();
	}

	public void setDateString1( String value )
	{
		date1.setDateString( value );
	}

	public void setDateString2( String value )
	{
		date2.setDateString( value );
	}

	public void setDateCalendar1( Calendar calendar )
	{
		date1.setDateCalendar( calendar );
	}

	public void setDateCalendar2( Calendar calendar )
	{
		date2.setDateCalendar( calendar );
	}

	public Calendar getDateCalendar1()
	{
		return date1.getDateCalendar();
	}

	public Calendar getDateCalendar2()
	{
		return date2.getDateCalendar();
	}

	public Date getDateFrom()
	{
		return date1.getDate();
	}

	public Date getDateTo()
	{
		return date2.getDate();
	}

	public void setDateFrom( Date date )
	{
		date1.setDate( date );
	}

	public void setDateTo( Date date )
	{
		date2.setDate( date );
	}

	public void setDateFrom( LocalDate date )
	{
		date1.setLocalDate( date );
	}

	public void setDateTo( LocalDate date )
	{
		date2.setLocalDate( date );
	}

	public Period getPeriod()
	{
		// This goes through getDateFrom and getDateTo, so a subclass override such as the
		// month-end rounding in BGControlPanelPeriodNoDay shapes the Period.
		return new Period( getDateFrom(), getDateTo() );
	}

	public void setPeriod( Period period )
	{
		// A null period clears both dates.
		setDateFrom( period != null ? period.getDateFrom() : null );
		setDateTo( period != null ? period.getDateTo() : null );
	}
}
