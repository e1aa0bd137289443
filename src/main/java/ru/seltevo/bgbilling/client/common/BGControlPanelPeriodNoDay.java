/*
 * A borderless period panel edited as month and year (MM.yyyy), whose end date is moved to the
 * last day of its month.
 */
package ru.seltevo.bgbilling.client.common;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Период по месяцам "мм.гггг": начало - первый день месяца, окончание - последний.
 */
public class BGControlPanelPeriodNoDay
	extends BGControlPanelPeriod
{
	public BGControlPanelPeriodNoDay()
	{
		super( "MM.yyyy", false );
	}

	@Override
	public Date getDateTo()
	{
		// An empty end field stays null.
		Date date = super.getDateTo();
		if( date == null )
		{
			return null;
		}
		Calendar calendar = new GregorianCalendar();
		calendar.setTime( date );
		// The day becomes the month's actual length: 02.2024 gives 29 February 2024, while the
		// time of day is kept.
		calendar.set( Calendar.DAY_OF_MONTH, calendar.getActualMaximum( Calendar.DAY_OF_MONTH ) );
		return calendar.getTime();
	}
}
