/*
 * Dialog around a CalendarPanel: the panel's first "calendar" property change stores its date,
 * then hides and disposes the dialog. getCalendar then returns that date; if the dialog closes
 * with no such change, it returns null.
 */
package ru.seltevo.common.client;

import java.util.Calendar;

import ru.seltevo.bgbilling.client.common.CalendarPanel;

/**
 * Выбор даты по календарю; выбранная дата - getCalendar() (null, если окно закрыто без выбора).
 */
public class CalendarDialog
	extends BGDialog
{
	private final CalendarPanel calendarPanel = new CalendarPanel();
	private Calendar calendar;

	public CalendarDialog()
	{
		super( "Календарь", true );
		getContentPane().add( calendarPanel );
		calendarPanel.addPropertyChangeListener( "calendar", e -> {
			calendar = calendarPanel.getCalendar();
			setVisible( false );
			dispose();
		} );
	}

	public Calendar getCalendar()
	{
		return calendar;
	}

	public void setCalendar( Calendar calendar )
	{
		calendarPanel.setCalendar( calendar );
		// Cleared after the panel is set, so any value the listener stored during that call is
		// dropped.
		this.calendar = null;
	}
}
