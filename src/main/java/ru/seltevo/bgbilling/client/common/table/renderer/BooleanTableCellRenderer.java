/*
 * Renders a table cell as a centred checkbox whose state comes from toBoolean, with colours that
 * follow row selection.
 */
package ru.seltevo.bgbilling.client.common.table.renderer;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

/**
 * Логическое значение флажком (Boolean, число не 0, "1"/"true").
 */
public class BooleanTableCellRenderer
	extends JCheckBox
	implements TableCellRenderer
{
	public BooleanTableCellRenderer()
	{
		setHorizontalAlignment( SwingConstants.CENTER );
		setBorderPainted( false );
		// Opaque so the background set per cell is actually painted.
		setOpaque( true );
	}

	/**
	 * Shared with RadioButtonTableCellRenderer. Examples: 2 gives true, 0.5 gives intValue 0 and
	 * so false, "TRUE" gives true, "yes" and null give false.
	 */
	static boolean toBoolean( Object value )
	{
		if( value instanceof Boolean b )
		{
			return b;
		}
		if( value instanceof Number n )
		{
			return n.intValue() != 0;
		}
		return value != null && ("1".equals( value.toString() ) || "true".equalsIgnoreCase( value.toString() ));
	}

	@Override
	public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column )
	{
		setSelected( toBoolean( value ) );
		setBackground( isSelected ? table.getSelectionBackground() : table.getBackground() );
		setForeground( isSelected ? table.getSelectionForeground() : table.getForeground() );
		return this;
	}
}
