/*
 * Renders a table cell as a radio button, centred by default, whose state uses the same conversion
 * as BooleanTableCellRenderer.toBoolean and whose colours follow row selection.
 */
package ru.seltevo.bgbilling.client.common.table.renderer;

import java.awt.Component;

import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

/**
 * Логическое значение переключателем (выбранная строка из группы).
 */
public class RadioButtonTableCellRenderer
	extends JRadioButton
	implements TableCellRenderer
{
	public RadioButtonTableCellRenderer()
	{
		this( SwingConstants.CENTER );
	}

	public RadioButtonTableCellRenderer( int alignment )
	{
		setHorizontalAlignment( alignment );
		// Opaque so the per-cell background is painted.
		setOpaque( true );
	}

	@Override
	public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column )
	{
		setSelected( BooleanTableCellRenderer.toBoolean( value ) );
		setBackground( isSelected ? table.getSelectionBackground() : table.getBackground() );
		setForeground( isSelected ? table.getSelectionForeground() : table.getForeground() );
		return this;
	}
}
