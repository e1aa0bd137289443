/*
 * Date input panel: a text field in a given pattern, a calendar button, and optional previous-day,
 * next-day and today buttons. The text field is the only storage, so every getter parses it again
 * and every setter formats into it. The buttons and Enter in the field notify listeners added
 * through addActionListener with the command "dateChanged"; the setters do not.
 */
package ru.seltevo.bgbilling.client.common;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import ru.seltevo.common.client.CalendarDialog;

/**
 * Дата "дд.мм.гггг": поле, выбор по календарю, кнопки "сегодня" и на день назад/вперед.
 */
public class BGControlPanelDate
	extends JPanel
{
	protected final String pattern;
	protected final JTextField dateField;
	private final JButton nowButton = new JButton( "Сегодня" );
	private final JButton prevButton = new JButton( "<" );
	private final JButton nextButton = new JButton( ">" );

	public BGControlPanelDate()
	{
		this( "dd.MM.yyyy", true );
	}

	protected BGControlPanelDate( String pattern, boolean border )
	{
		super( new FlowLayout( FlowLayout.LEFT, 2, 0 ) );
		this.pattern = pattern;
		// The field is one column wider than the pattern, e.g. 11 columns for "dd.MM.yyyy".
		dateField = new JTextField( pattern.length() + 1 );
		dateField.setHorizontalAlignment( SwingConstants.CENTER );
		if( border )
		{
			setBorder( new BGTitleBorder( "Дата" ) );
		}
		JButton calendarButton = new JButton( "..." );
		calendarButton.setToolTipText( "Календарь" );
		calendarButton.addActionListener( e -> {
			CalendarDialog dialog = new CalendarDialog();
			Calendar calendar = getDateCalendar();
			// The calendar opens at the entered date, or at today when the field is empty or
			// invalid.
			dialog.setCalendar( calendar != null ? calendar : new GregorianCalendar() );
			dialog.showDialog();
			// When the dialog returns no calendar, the field is left as it is and no event is
			// sent.
			if( dialog.getCalendar() != null )
			{
				setDateCalendar( dialog.getCalendar() );
				fireChanged();
			}
		} );
		nowButton.addActionListener( e -> {
			setDateCalendar( new GregorianCalendar() );
			fireChanged();
		} );
		prevButton.addActionListener( e -> move( -1 ) );
		nextButton.addActionListener( e -> move( 1 ) );
		dateField.addActionListener( e -> fireChanged() );

		// The move and today buttons start hidden; setButtonMove and setButtonNow show them.
		prevButton.setVisible( false );
		nextButton.setVisible( false );
		nowButton.setVisible( false );
		add( prevButton );
		add( dateField );
		add( calendarButton );
		add( nextButton );
		add( nowButton );
	}

	private void move( int days )
	{
		// An empty or invalid field moves from today; adding a day to the last day of a month
		// gives the first day of the next month.
		GregorianCalendar calendar = getDateCalendar();
		if( calendar == null )
		{
			calendar = new GregorianCalendar();
		}
		calendar.add( Calendar.DAY_OF_MONTH, days );
		setDateCalendar( calendar );
		fireChanged();
	}

	public void setButtonNow( boolean visible )
	{
		nowButton.setVisible( visible );
	}

	public void setButtonMove( boolean visible )
	{
		prevButton.setVisible( visible );
		nextButton.setVisible( visible );
	}

	public void addActionListener( ActionListener listener )
	{
		// Listeners are kept in the panel's own listenerList, separate from the text field's
		// listeners.
		listenerList.add( ActionListener.class, listener );
	}

	protected void fireChanged()
	{
		ActionEvent event = new ActionEvent( this, ActionEvent.ACTION_PERFORMED, "dateChanged" );
		// Listeners run synchronously, in the order getListeners returns them.
		for( ActionListener listener : listenerList.getListeners( ActionListener.class ) )
		{
			listener.actionPerformed( event );
		}
	}

	@Override
	public void setEnabled( boolean enabled )
	{
		super.setEnabled( enabled );
		// Every child is enabled or disabled, hidden buttons included; this does not change their
		// visibility.
		for( java.awt.Component component : getComponents() )
		{
			component.setEnabled( enabled );
		}
	}

	/**
	 * Дата поля; пустое или неверное поле - null.
	 */
	public Date getDate()
	{
		String text = dateField.getText().trim();
		if( text.isEmpty() )
		{
			return null;
		}
		try
		{
			SimpleDateFormat format = new SimpleDateFormat( pattern );
			// Strict parsing rejects out-of-range fields, such as day 32, instead of rolling them
			// over; a parse failure gives null.
			format.setLenient( false );
			return format.parse( text );
		}
		catch( ParseException ex )
		{
			return null;
		}
	}

	public void setDate( Date date )
	{
		// A null date clears the field.
		dateField.setText( date == null ? "" : new SimpleDateFormat( pattern ).format( date ) );
	}

	public GregorianCalendar getDateCalendar()
	{
		Date date = getDate();
		if( date == null )
		{
			return null;
		}
		GregorianCalendar calendar = new GregorianCalendar();
		// The time of day comes from the parsed value; with the date-only pattern it is midnight
		// in the default time zone.
		calendar.setTime( date );
		return calendar;
	}

	public void setDateCalendar( Calendar calendar )
	{
		setDate( calendar == null ? null : calendar.getTime() );
	}

	public String getDateString()
	{
		Date date = getDate();
		return date == null ? "" : new SimpleDateFormat( pattern ).format( date );
	}

	public void setDateString( String value )
	{
		// The text is stored without checking; an invalid string later reads back as null from
		// getDate.
		dateField.setText( value == null ? "" : value );
	}

	public LocalDate getLocalDate()
	{
		Date date = getDate();
		// Converted in the system default time zone, the same zone SimpleDateFormat uses by
		// default.
		return date == null ? null : date.toInstant().atZone( ZoneId.systemDefault() ).toLocalDate();
	}

	public void setLocalDate( LocalDate date )
	{
		// The date is stored as the start of that day in the system time zone.
		setDate( date == null ? null : Date.from( date.atStartOfDay( ZoneId.systemDefault() ).toInstant() ) );
	}
}
