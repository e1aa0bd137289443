/*
 * Shows a ListItem by its title and any other value by the default text, each with the "directory"
 * icon from ClientUtils.
 */
package ru.seltevo.bgbilling.client.common.list.renderer;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.model.ListItem;

/**
 * Элемент списка справочников: значок справочника и название.
 */
public class DirectoryListCellRenderer
	extends DefaultListCellRenderer
{
	@Override
	public Component getListCellRendererComponent( JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus )
	{
		Object text = value instanceof ListItem item ? item.getTitle() : value;
		super.getListCellRendererComponent( list, text, index, isSelected, cellHasFocus );
		// Set after super because the default renderer clears the icon for values that are not
		// icons.
		setIcon( ClientUtils.getIcon( "directory" ) );
		return this;
	}
}
