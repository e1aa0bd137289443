/*
 * Paints the cell background with a colour taken from the value and shows no text, unless the
 * value is a string that does not decode as a colour.
 */
package ru.seltevo.bgbilling.client.common.table.renderer;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Ячейка закрашивается цветом значения (Color, число RGB или строка #RRGGBB).
 */
public class ColorTableCellRender
	extends DefaultTableCellRenderer
{
	@Override
	public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column )
	{
		// Passes an empty text to super so only the colour shows.
		super.getTableCellRendererComponent( table, "", isSelected, hasFocus, row, column );
		Color color = null;
		if( value instanceof Color c )
		{
			color = c;
		}
		else if( value instanceof Number n )
		{
			// Color(int) uses the low 24 bits as RGB and is fully opaque.
			color = new Color( n.intValue() );
		}
		else if( value != null && !value.toString().isBlank() )
		{
			try
			{
				// Color.decode also accepts "0x" and plain decimal forms; when decoding fails, the
				// raw text is shown on the table background.
				color = Color.decode( value.toString().trim() );
			}
			catch( NumberFormatException ex )
			{
				setText( value.toString() );
			}
		}
		// The value's colour replaces the selection background as well.
		setBackground( color != null ? color : table.getBackground() );
		return this;
	}
}
