/*
 * A month picker with previous and next buttons and, when built with days set to true, a day range
 * inside that month, which reports changes to the listeners added through addActionListener. Each
 * month change goes through setMonth, which rebuilds the label and both day lists and then calls
 * fire exactly once. getPeriod turns the month and the chosen days into a Period.
 */
package ru.seltevo.bgbilling.client.common;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.TextStyle;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import ru.seltevo.common.model.Period;

/**
 * Месяц (с переходом на соседние) и диапазон дней в нем.
 */
public class BGControlPanelMonthAndDays
	extends JPanel
{
	private YearMonth month = YearMonth.now();
	private final JLabel monthLabel = new JLabel();
	private final JComboBox<Integer> dayFrom = new JComboBox<>();
	private final JComboBox<Integer> dayTo = new JComboBox<>();
	private final boolean days;
	/**
	 * While this is true, fire() does nothing, so the action events the combos raise as setMonth
	 * refills them don't reach listeners one by one.
	 */
	private boolean updating = false;

	public BGControlPanelMonthAndDays( boolean days )
	{
		super( new FlowLayout( FlowLayout.LEFT, 2, 0 ) );
		this.days = days;
		JButton prev = new JButton( "<" );
		JButton next = new JButton( ">" );
		prev.addActionListener( e -> setMonth( month.minusMonths( 1 ) ) );
		next.addActionListener( e -> setMonth( month.plusMonths( 1 ) ) );
		add( prev );
		add( monthLabel );
		add( next );
		if( days )
		{
			add( new JLabel( " дни с" ) );
			add( dayFrom );
			add( new JLabel( "по" ) );
			add( dayTo );
			dayFrom.addActionListener( e -> fire() );
			dayTo.addActionListener( e -> fire() );
		}
		// The first call fills the combos for the current month; no listener can be registered
		// yet, so fire() reaches nobody.
		setMonth( month );
	}

	private void setMonth( YearMonth value )
	{
		month = value;
		updating = true;
		// The month name is taken in the Russian standalone form, followed by the year.
		monthLabel.setText( month.getMonth().getDisplayName( TextStyle.FULL_STANDALONE, new Locale( "ru" ) ) + " " + month.getYear() );
		dayFrom.removeAllItems();
		dayTo.removeAllItems();
		// The combos are filled even when days is false; they are just not added to the panel.
		for( int day = 1; day <= month.lengthOfMonth(); day++ )
		{
			dayFrom.addItem( day );
			dayTo.addItem( day );
		}
		dayFrom.setSelectedIndex( 0 );
		// The default range is the whole month: for a 30-day month, index 29 selects day 30.
		dayTo.setSelectedIndex( month.lengthOfMonth() - 1 );
		updating = false;
		// A single notification follows the rebuild, for both button clicks and setDate.
		fire();
	}

	private void fire()
	{
		if( updating )
		{
			return;
		}
		ActionEvent event = new ActionEvent( this, ActionEvent.ACTION_PERFORMED, "periodChanged" );
		// listenerList is inherited from JComponent; listeners are called in the order
		// getListeners returns them.
		for( ActionListener listener : listenerList.getListeners( ActionListener.class ) )
		{
			listener.actionPerformed( event );
		}
	}

	public void addActionListener( ActionListener listener )
	{
		listenerList.add( ActionListener.class, listener );
	}

	/**
	 * Месяц даты date.
	 */
	public void setDate( LocalDate date )
	{
		setMonth( YearMonth.from( date ) );
	}

	public Period getPeriod()
	{
		// If day selection is off or a combo is empty, the range falls back to the whole month.
		int from = days && dayFrom.getSelectedItem() != null ? (Integer)dayFrom.getSelectedItem() : 1;
		int to = days && dayTo.getSelectedItem() != null ? (Integer)dayTo.getSelectedItem() : month.lengthOfMonth();
		// min and max let a reversed choice still give an ordered period: from 20 and to 5 gives
		// days 5 to 20.
		return new Period( month.atDay( Math.min( from, to ) ), month.atDay( Math.max( from, to ) ) );
	}
}
