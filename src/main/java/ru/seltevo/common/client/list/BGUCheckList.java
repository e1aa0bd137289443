/*
 * List that keeps its check marks as a set of element ids rather than positions. A click on an
 * enabled list toggles the id of the clicked element and repaints, and the renderer draws an
 * element as checked when its id is in the set. Ids come from Idable.getId(), otherwise
 * hashCode(), with 0 for null, so elements sharing an id are checked together. New data clears all
 * checks, and checks survive filtering because they are not tied to indexes.
 */
package ru.seltevo.common.client.list;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.seltevo.common.model.Idable;
import seltevo.billing.module.common.CheckListCellRenderer;

/**
 * Список с отметками: щелчок по элементу ставит или снимает отметку.
 */
public class BGUCheckList<T>
	extends BGUList<T>
{
	private final Set<Integer> selectedIds = new HashSet<>();

	public BGUCheckList()
	{
		super();
		setCellRenderer( new CheckListCellRenderer<T>( this::isChecked ) );
		addMouseListener( new MouseAdapter()
		{
			@Override
			public void mouseClicked( MouseEvent e )
			{
				// Nearest cell to the click; -1 only when the list is empty.
				int index = locationToIndex( e.getPoint() );
				if( index >= 0 && isEnabled() )
				{
					int id = idOf( getModel().getElementAt( index ) );
					if( !selectedIds.remove( id ) )
					{
						selectedIds.add( id );
					}
					repaint();
				}
			}
		} );
	}

	private static int idOf( Object value )
	{
		return value instanceof Idable idable ? idable.getId() : value == null ? 0 : value.hashCode();
	}

	private boolean isChecked( T value )
	{
		return selectedIds.contains( idOf( value ) );
	}

	@Override
	public void setData( List<? extends T> data )
	{
		super.setData( data );
		selectedIds.clear();
	}

	public void setSelected( Set<Integer> ids )
	{
		selectedIds.clear();
		if( ids != null )
		{
			selectedIds.addAll( ids );
		}
		repaint();
	}

	public Set<Integer> getSelectedIds()
	{
		// A copy, so callers cannot change the checks through it.
		return new HashSet<>( selectedIds );
	}
}
