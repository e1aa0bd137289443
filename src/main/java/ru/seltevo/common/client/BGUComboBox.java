/*
 * Combo box that renders items by title and keeps separators from being selected. titleOf picks
 * the text by type: GuiTitlable, then ListItem, then KeyValue, then toString, with an empty string
 * for null. setData swaps the model and keeps the selection if the old item is still present.
 * setSelectedItem also accepts an Integer code, which it maps to the element with that id.
 */
package ru.seltevo.common.client;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JSeparator;

import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.common.model.GuiTitlable;
import ru.seltevo.common.model.Id;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.ListItem;

/**
 * Выпадающий список объектов: название - getGuiTitle(), getTitle() или строка объекта.
 */
public class BGUComboBox<T>
	extends JComboBox<T>
{
	/**
	 * Разделитель в списке (не выбирается).
	 */
	public static class SeparatorItem
		extends KeyValue
		implements GuiTitlable
	{
		public SeparatorItem( String key, String value )
		{
			super( key, value );
		}

		@Override
		public String getGuiTitle()
		{
			return getValue();
		}
	}

	public static final KeyValue NO_SELECT_KV = KeyValue.NO_SELECT;
	public static final IdTitle NO_SELECT_IT = IdTitle.NO_SELECT;
	/**
	 * Both separators use key "-1"; SEPARATOR2 has an empty title.
	 */
	public static final SeparatorItem SEPARATOR = new SeparatorItem( "-1", "────────────" );
	public static final SeparatorItem SEPARATOR2 = new SeparatorItem( "-1", "" );

	public BGUComboBox()
	{
		super();
		setRenderer( new DefaultListCellRenderer()
		{
			@Override
			public Component getListCellRendererComponent( JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus )
			{
				// The index is at least 0 only for rows in the popup list. The closed box's own
				// display (index -1) is rendered as text.
				if( value instanceof SeparatorItem && index >= 0 )
				{
					return new JSeparator();
				}
				return super.getListCellRendererComponent( list, titleOf( value ), index, isSelected, cellHasFocus );
			}
		} );
	}

	static String titleOf( Object value )
	{
		// GuiTitlable is checked first, so an item that is also a ListItem or KeyValue shows its
		// GUI title.
		if( value instanceof GuiTitlable titlable )
		{
			return titlable.getGuiTitle();
		}
		if( value instanceof ListItem item )
		{
			return item.getTitle();
		}
		if( value instanceof KeyValue keyValue )
		{
			return keyValue.getValue();
		}
		return value == null ? "" : value.toString();
	}

	public void setData( List<? extends T> data )
	{
		// The selected item is read before setModel, because the new model does not carry it over.
		Object selected = getSelectedItem();
		DefaultComboBoxModel<T> model = new DefaultComboBoxModel<>();
		if( data != null )
		{
			for( T item : data )
			{
				model.addElement( item );
			}
		}
		setModel( model );
		// The old item is restored only if the new model contains an equal item. Otherwise the new
		// model's own selection stays, which is its first element when data is non-empty.
		if( selected != null && model.getIndexOf( selected ) >= 0 )
		{
			setSelectedItem( selected );
		}
	}

	public List<T> getData()
	{
		List<T> result = new ArrayList<>();
		for( int i = 0; i < getItemCount(); i++ )
		{
			result.add( getItemAt( i ) );
		}
		return result;
	}

	@SuppressWarnings( "unchecked" )
	@Override
	public T getSelectedItem()
	{
		return (T)super.getSelectedItem();
	}

	/**
	 * Выбирает элемент; по коду (Integer) - элемент списка с этим кодом.
	 */
	@Override
	public void setSelectedItem( Object item )
	{
		// An Integer is matched against Id elements by getId(); for example, 5 selects the first
		// element whose id is 5. With no match, the Integer itself is passed on.
		if( item instanceof Integer id )
		{
			for( int i = 0; i < getItemCount(); i++ )
			{
				if( getItemAt( i ) instanceof Id element && element.getId() == id )
				{
					item = element;
					break;
				}
			}
		}
		// A separator is ignored, so the current selection stays when a separator row is picked.
		if( !(item instanceof SeparatorItem) )
		{
			super.setSelectedItem( item );
		}
	}
}
