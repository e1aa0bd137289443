/*
 * Shows a Period as "dd.mm.yyyy - dd.mm.yyyy", centred; other values use toString and null is
 * empty.
 */
package ru.seltevo.bgbilling.client.common.table.renderer;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

import ru.seltevo.common.model.Period;

/**
 * Период "дд.мм.гггг - дд.мм.гггг" (открытый конец - пусто).
 */
public class PeriodTableCellRenderer
	extends DefaultTableCellRenderer
{
	public PeriodTableCellRenderer()
	{
		setHorizontalAlignment( SwingConstants.CENTER );
	}

	private static String format( Date date )
	{
		// A null date becomes empty text, so a period with an open end shows "dd.mm.yyyy - ".
		return date == null ? "" : new SimpleDateFormat( "dd.MM.yyyy" ).format( date );
	}

	@Override
	protected void setValue( Object value )
	{
		if( value instanceof Period period )
		{
			setText( format( period.getDateFrom() ) + " - " + format( period.getDateTo() ) );
		}
		else
		{
			setText( value == null ? "" : value.toString() );
		}
	}
}
