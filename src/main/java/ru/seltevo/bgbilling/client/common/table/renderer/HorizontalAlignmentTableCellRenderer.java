/*
 * Renders values as text with a fixed alignment. In colour mode, a Color value is shown as a
 * filled background with no text instead of its toString.
 */
package ru.seltevo.bgbilling.client.common.table.renderer;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Отрисовщик текста с выравниванием.
 */
public class HorizontalAlignmentTableCellRenderer
	extends DefaultTableCellRenderer
{
	private final boolean color;

	public HorizontalAlignmentTableCellRenderer( int alignment )
	{
		this( alignment, false );
	}

	public HorizontalAlignmentTableCellRenderer( int alignment, boolean color )
	{
		this.color = color;
		setHorizontalAlignment( alignment );
	}

	public static HorizontalAlignmentTableCellRenderer LEFT()
	{
		return new HorizontalAlignmentTableCellRenderer( SwingConstants.LEFT );
	}

	public static HorizontalAlignmentTableCellRenderer CENTER()
	{
		return new HorizontalAlignmentTableCellRenderer( SwingConstants.CENTER );
	}

	public static HorizontalAlignmentTableCellRenderer RIGHT()
	{
		return new HorizontalAlignmentTableCellRenderer( SwingConstants.RIGHT );
	}

	/**
	 * По центру; значение-цвет закрашивает ячейку.
	 */
	public static HorizontalAlignmentTableCellRenderer COLOR_CENTER()
	{
		return new HorizontalAlignmentTableCellRenderer( SwingConstants.CENTER, true );
	}

	@Override
	public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column )
	{
		// In colour mode a Color gets empty text so its toString is not shown.
		Component component = super.getTableCellRendererComponent( table, color && value instanceof Color ? "" : value, isSelected, hasFocus, row, column );
		if( color && value instanceof Color c && !isSelected )
		{
			component.setBackground( c );
		}
		else if( !isSelected )
		{
			// The component is reused for every cell, so unselected cells reset to the table
			// background or they would keep the last colour painted.
			component.setBackground( table.getBackground() );
		}
		return component;
	}
}
