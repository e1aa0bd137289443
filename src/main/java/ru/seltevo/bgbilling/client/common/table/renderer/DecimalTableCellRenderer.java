/*
 * Right-aligned number renderer with a DecimalFormat that always uses dot as decimal and space as
 * grouping separator, independent of locale. Numeric strings are parsed first; other values show
 * as text.
 */
package ru.seltevo.bgbilling.client.common.table.renderer;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Числа по формату, выравнивание вправо.
 */
public class DecimalTableCellRenderer
	extends DefaultTableCellRenderer
{
	private final DecimalFormat format;

	public DecimalTableCellRenderer( String pattern )
	{
		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		// Fixed separators: pattern "#,##0.00" shows 1234.5 as "1 234.50", while "0.00" (DEFAULT)
		// shows "1234.50".
		symbols.setDecimalSeparator( '.' );
		symbols.setGroupingSeparator( ' ' );
		format = new DecimalFormat( pattern, symbols );
		setHorizontalAlignment( SwingConstants.RIGHT );
	}

	/**
	 * Сумма: два знака после точки.
	 */
	public static DecimalTableCellRenderer DEFAULT()
	{
		return new DecimalTableCellRenderer( "0.00" );
	}

	public static DecimalTableCellRenderer INTEGER()
	{
		return new DecimalTableCellRenderer( "0" );
	}

	@Override
	protected void setValue( Object value )
	{
		if( value instanceof Number number )
		{
			// BigDecimal is formatted directly to keep its precision; other numbers go through
			// double.
			setText( format.format( number instanceof BigDecimal ? number : number.doubleValue() ) );
		}
		else if( value instanceof String text && !text.isBlank() )
		{
			try
			{
				// Comma is accepted as the decimal separator, so "12,5" shows as "12.50" with
				// DEFAULT; unparsable text is shown as is.
				setText( format.format( new BigDecimal( text.trim().replace( ',', '.' ) ) ) );
			}
			catch( NumberFormatException ex )
			{
				setText( text );
			}
		}
		else
		{
			setText( value == null ? "" : value.toString() );
		}
	}
}
