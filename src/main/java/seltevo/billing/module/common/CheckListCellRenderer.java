/*
 * Renders list cells as check boxes. The single instance is reused for every cell. The check mark
 * comes from the predicate, and the label from the first matching title source. The selection and
 * enabled state are copied from the list.
 */
package seltevo.billing.module.common;

import java.awt.Component;
import java.util.function.Predicate;

import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

import ru.seltevo.bgbilling.common.model.BGUListItem;
import ru.seltevo.common.model.GuiTitlable;
import ru.seltevo.common.model.ListItem;

/**
 * Элемент списка флажком: отметка - признак checked (по умолчанию BGUListItem.isSelected()).
 */
public class CheckListCellRenderer<T>
	extends JCheckBox
	implements ListCellRenderer<T>
{
	private final Predicate<T> checked;

	public CheckListCellRenderer()
	{
		// The default predicate checks only BGUListItem values; every other value is shown
		// unchecked.
		this( value -> value instanceof BGUListItem<?> item && item.isSelected() );
	}

	public CheckListCellRenderer( Predicate<T> checked )
	{
		this.checked = checked;
		// Opaque so that the background set for the selection colour is actually painted.
		setOpaque( true );
	}

	@Override
	public Component getListCellRendererComponent( JList<? extends T> list, T value, int index, boolean isSelected, boolean cellHasFocus )
	{
		String text;
		// The order matters: a value that is both GuiTitlable and ListItem shows its GUI title. A
		// null value falls through to String.valueOf and shows "null".
		if( value instanceof GuiTitlable titlable )
		{
			text = titlable.getGuiTitle();
		}
		else if( value instanceof ListItem item )
		{
			text = item.getTitle();
		}
		else if( value instanceof BGUListItem<?> item )
		{
			text = item.getTitle();
		}
		else
		{
			text = String.valueOf( value );
		}
		setText( text );
		setSelected( checked.test( value ) );
		setEnabled( list.isEnabled() );
		setBackground( isSelected ? list.getSelectionBackground() : list.getBackground() );
		setForeground( isSelected ? list.getSelectionForeground() : list.getForeground() );
		return this;
	}
}
