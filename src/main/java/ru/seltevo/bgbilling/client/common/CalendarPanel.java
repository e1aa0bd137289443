/*
 * Shows one month as a grid of day buttons under a header with previous and next buttons and the
 * month name in Russian. Every change of month or day rebuilds the whole grid from the single
 * calendar field. Clicking a day sets that day in the calendar and fires a "calendar" property
 * change. The event carries clones of the old and new values, so listeners cannot alter the
 * panel's state. getCalendar also returns a clone, and setCalendar replaces the field by copying
 * only the given instant.
 */
package ru.seltevo.bgbilling.client.common;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Календарь месяца: выбор дня, переход по месяцам; выбор дня - свойство "calendar".
 */
public class CalendarPanel
	extends JPanel
{
	/**
	 * Headers start on Monday; the blank-cell offset computed in rebuild depends on this order.
	 */
	private static final String[] DAYS = { "Пн", "Вт", "Ср", "Чт", "Пт", "Сб", "Вс" };

	private GregorianCalendar calendar = new GregorianCalendar();
	private final JLabel monthLabel = new JLabel( "", SwingConstants.CENTER );
	/**
	 * Zero rows with seven columns lets the grid add as many rows as the headers, leading blanks
	 * and days need.
	 */
	private final JPanel daysPanel = new JPanel( new GridLayout( 0, 7, 1, 1 ) );

	public CalendarPanel()
	{
		super( new BorderLayout() );
		JButton prev = new JButton( "<" );
		JButton next = new JButton( ">" );
		prev.addActionListener( e -> shiftMonth( -1 ) );
		next.addActionListener( e -> shiftMonth( 1 ) );
		JPanel header = new JPanel( new BorderLayout() );
		header.add( prev, BorderLayout.WEST );
		header.add( monthLabel, BorderLayout.CENTER );
		header.add( next, BorderLayout.EAST );
		add( header, BorderLayout.NORTH );
		add( daysPanel, BorderLayout.CENTER );
		rebuild();
	}

	private void shiftMonth( int months )
	{
		// Calendar.add keeps the day valid, so moving one month from 31 January lands on the last
		// day of February.
		calendar.add( Calendar.MONTH, months );
		rebuild();
	}

	private void rebuild()
	{
		String month = java.time.Month.of( calendar.get( Calendar.MONTH ) + 1 ).getDisplayName( java.time.format.TextStyle.FULL_STANDALONE, new Locale( "ru" ) );
		monthLabel.setText( month + " " + calendar.get( Calendar.YEAR ) );
		daysPanel.removeAll();
		for( String day : DAYS )
		{
			daysPanel.add( new JLabel( day, SwingConstants.CENTER ) );
		}
		// Works on a clone so setting day 1 does not change the selected day in the field.
		GregorianCalendar first = (GregorianCalendar)calendar.clone();
		first.set( Calendar.DAY_OF_MONTH, 1 );
		// DAY_OF_WEEK runs from Sunday=1 to Saturday=7; adding 5 modulo 7 maps Monday to 0 and
		// Sunday to 6. A month starting on Sunday gets (1+5)%7 = 6 blank cells.
		int offset = (first.get( Calendar.DAY_OF_WEEK ) + 5) % 7;
		for( int i = 0; i < offset; i++ )
		{
			daysPanel.add( new JLabel() );
		}
		int selectedDay = calendar.get( Calendar.DAY_OF_MONTH );
		for( int day = 1; day <= calendar.getActualMaximum( Calendar.DAY_OF_MONTH ); day++ )
		{
			JButton button = new JButton( String.valueOf( day ) );
			button.setMargin( new java.awt.Insets( 1, 1, 1, 1 ) );
			if( day == selectedDay )
			{
				button.setForeground( Color.RED );
			}
			// Effectively final copy of the loop variable, captured by the listener.
			int value = day;
			button.addActionListener( e -> {
				// Taken before the change so the event's old value is the previous date.
				GregorianCalendar old = (GregorianCalendar)calendar.clone();
				calendar.set( Calendar.DAY_OF_MONTH, value );
				rebuild();
				firePropertyChange( "calendar", old, calendar.clone() );
			} );
			daysPanel.add( button );
		}
		revalidate();
		repaint();
	}

	public GregorianCalendar getCalendar()
	{
		return (GregorianCalendar)calendar.clone();
	}

	public void setCalendar( Calendar value )
	{
		// Only the instant is copied into a fresh GregorianCalendar, so the shown day is that
		// instant's day in the default time zone, whatever zone the argument had.
		calendar = new GregorianCalendar();
		calendar.setTimeInMillis( value.getTimeInMillis() );
		rebuild();
	}
}
