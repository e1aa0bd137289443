/*
 * JList over a DefaultListModel that keeps the full data in allData and shows either all of it or
 * a type-to-filter subset. setData replaces the data and drops the filter; typed keys rebuild the
 * filter text and install a new model holding the matching items; resetFilter reinstalls the full
 * list. Cells show titleOf(value). Selection, lookup by id and getData all work on the model
 * currently shown, so while a filter is active they see only the filtered items.
 */
package ru.seltevo.common.client.list;

import java.awt.Component;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;

import ru.seltevo.bgbilling.common.model.BGUListItem;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.common.model.Idable;
import ru.seltevo.common.model.GuiTitlable;
import ru.seltevo.common.model.ListItem;

/**
 * Список объектов: название - getGuiTitle(), getTitle() или строка объекта.
 */
public class BGUList<T>
	extends JList<T>
{
	private List<T> allData = new ArrayList<>();
	private String filter = "";

	public BGUList()
	{
		super( new DefaultListModel<T>() );
		addKeyListener( new KeyAdapter()
		{
			@Override
			public void keyTyped( KeyEvent e )
			{
				filterKey( e );
			}
		} );
		setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
		setCellRenderer( new DefaultListCellRenderer()
		{
			@Override
			public Component getListCellRendererComponent( JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus )
			{
				return super.getListCellRendererComponent( list, titleOf( value ), index, isSelected, cellHasFocus );
			}
		} );
	}

	/**
	 * Checks run in this order, so an object that is both GuiTitlable and ListItem shows
	 * getGuiTitle(); null becomes an empty string.
	 */
	protected static String titleOf( Object value )
	{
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
		// Copied, so later changes to the caller's list do not reach this list.
		allData = data != null ? new ArrayList<>( data ) : new ArrayList<>();
		filter = "";
		show( allData );
	}

	private void show( List<? extends T> data )
	{
		// A fresh model each time; JList.setModel clears the selection.
		DefaultListModel<T> model = new DefaultListModel<>();
		model.addAll( data );
		setModel( model );
	}

	/**
	 * Набор с клавиатуры оставляет в списке элементы, название которых содержит набранный текст;
	 * Esc и Backspace до пустого - весь список.
	 */
	private void filterKey( KeyEvent e )
	{
		char c = e.getKeyChar();
		if( c == KeyEvent.VK_ESCAPE )
		{
			resetFilter();
			return;
		}
		if( c == KeyEvent.VK_BACK_SPACE )
		{
			// Backspace on an empty filter keeps it empty but still reapplies it, which shows
			// every item.
			filter = filter.isEmpty() ? "" : filter.substring( 0, filter.length() - 1 );
		}
		else if( !Character.isISOControl( c ) )
		{
			filter += c;
		}
		else
		{
			// Other control keys such as Tab or Enter leave both the list and the filter
			// untouched.
			return;
		}
		// Case-insensitive substring match: filter "ab" keeps "Cabin" and "TAB" but not "Ba".
		String lower = filter.toLowerCase();
		List<T> filtered = new ArrayList<>();
		for( T item : allData )
		{
			if( titleOf( item ).toLowerCase().contains( lower ) )
			{
				filtered.add( item );
			}
		}
		show( filtered );
		setToolTipText( filter.isEmpty() ? null : "Фильтр: " + filter );
	}

	/**
	 * Снять фильтр набора: показать все элементы.
	 */
	public void resetFilter()
	{
		// Taken before show() swaps the model and loses the selection; setSelectedValue then finds
		// it by equals in the full list and scrolls to it.
		T selected = getSelectedValue();
		filter = "";
		setToolTipText( null );
		show( allData );
		if( selected != null )
		{
			setSelectedValue( selected, true );
		}
	}

	/**
	 * Выбрать элемент с кодом id (Idable, элемент списка).
	 */
	public void setSelectedId( int id, boolean scroll )
	{
		ListModel<T> model = getModel();
		for( int i = 0; i < model.getSize(); i++ )
		{
			T item = model.getElementAt( i );
			// Elements that are neither Idable nor BGUListItem get Integer.MIN_VALUE and so match
			// only that id.
			int itemId = item instanceof Idable idable ? idable.getId() : item instanceof BGUListItem<?> listItem ? listItem.getId() : Integer.MIN_VALUE;
			if( itemId == id )
			{
				setSelectedIndex( i );
				if( scroll )
				{
					ensureIndexIsVisible( i );
				}
				return;
			}
		}
		// No match clears the selection; this includes an id that exists only outside the filtered
		// view.
		clearSelection();
	}

	@Override
	public DefaultListModel<T> getModel()
	{
		// The cast holds as long as every model comes from the constructor or show().
		return (DefaultListModel<T>)super.getModel();
	}

	public List<T> getData()
	{
		// Items of the model on screen, so a filtered view returns only the filtered items, not
		// allData.
		List<T> result = new ArrayList<>();
		ListModel<T> model = getModel();
		for( int i = 0; i < model.getSize(); i++ )
		{
			result.add( model.getElementAt( i ) );
		}
		return result;
	}

	public Optional<T> optSelectedValue()
	{
		return Optional.ofNullable( getSelectedValue() );
	}
}
