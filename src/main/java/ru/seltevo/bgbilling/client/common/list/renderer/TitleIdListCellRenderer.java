/*
 * A ListItem is shown as "title (id)", for example "Main (3)"; other values pass through to the
 * default renderer unchanged.
 */
package ru.seltevo.bgbilling.client.common.list.renderer;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import ru.seltevo.common.model.ListItem;

/**
 * Элемент списка "название (код)".
 */
public class TitleIdListCellRenderer
	extends DefaultListCellRenderer
{
	@Override
	public Component getListCellRendererComponent( JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus )
	{
		Object text = value instanceof ListItem item ? item.getTitle() + " (" + item.getId() + ")" : value;
		return super.getListCellRendererComponent( list, text, index, isSelected, cellHasFocus );
	}
}
