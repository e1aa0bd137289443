/*
 * A borderless period panel with "<<" and ">>" buttons at its two ends that move both dates back
 * or forward by the period's own length.
 */
package ru.seltevo.bgbilling.client.common;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

import javax.swing.JButton;

/**
 * Период с кнопками сдвига на его длину назад и вперед.
 */
public class BGControlPanelPeriodNavigation
	extends BGControlPanelPeriod
{
	public BGControlPanelPeriodNavigation()
	{
		super( "dd.MM.yyyy", false );
		JButton prev = new JButton( "<<" );
		JButton next = new JButton( ">>" );
		prev.addActionListener( e -> shift( -1 ) );
		next.addActionListener( e -> shift( 1 ) );
		// Index 0 places "<<" before the "с" label.
		add( prev, 0 );
		add( next );
	}

	private void shift( int direction )
	{
		LocalDate from = date1.getLocalDate();
		LocalDate to = date2.getLocalDate();
		// If either bound is empty, the period has no length and nothing is moved.
		if( from == null || to == null )
		{
			return;
		}
		// The length counts both ends: 1 to 7 March is 7 days, so ">>" gives 8 to 14 March.
		long days = ChronoUnit.DAYS.between( from, to ) + 1;
		setDateFrom( from.plusDays( direction * days ) );
		setDateTo( to.plusDays( direction * days ) );
		// Listeners are notified once, through the first field, after both dates have moved.
		date1.fireChanged();
	}
}
