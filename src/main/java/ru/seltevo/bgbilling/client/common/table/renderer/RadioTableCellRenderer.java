/*
 * Radio-button cell renderer that only passes the default or a given alignment on to
 * RadioButtonTableCellRenderer.
 */
package ru.seltevo.bgbilling.client.common.table.renderer;

/**
 * Переключатель в ячейке с выравниванием.
 */
public class RadioTableCellRenderer
	extends RadioButtonTableCellRenderer
{
	public RadioTableCellRenderer()
	{
		super();
	}

	public RadioTableCellRenderer( int alignment )
	{
		super( alignment );
	}
}
