/*
 * Row sorter for tables sorted on the server. Sort-key changes are stored and trigger a reload of
 * the owning panel. View and model rows always keep the same order.
 */
package ru.seltevo.bgbilling.client.common.table.sorter;

import java.awt.Component;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.common.client.AbstractBGUPanel;

/**
 * Сортировка на сервере: щелчок по заголовку меняет ключи сортировки (их читает таблица в getSort())
 * и перечитывает данные панели, строки на клиенте не переставляются.
 */
public class BGUTableRowSorterExt
	extends TableRowSorter<TableModel>
{
	private final Component panel;

	public BGUTableRowSorterExt( TableModel model, Component panel )
	{
		super( model );
		this.panel = panel;
	}

	@Override
	public void setSortKeys( List<? extends SortKey> keys )
	{
		// Compares before storing, so setting the same keys again, or null against an empty list,
		// does not reload.
		boolean changed = !getSortKeys().equals( keys == null ? List.of() : keys );
		super.setSortKeys( keys );
		if( changed )
		{
			// Posted with invokeLater so the reload runs after the current header-click handling
			// has finished.
			SwingUtilities.invokeLater( this::reload );
		}
	}

	private void reload()
	{
		if( panel instanceof BGPanel bgPanel )
		{
			bgPanel.trySetData();
		}
		else if( panel instanceof AbstractBGUPanel uPanel )
		{
			uPanel.performAction( "refresh" );
		}
	}

	/**
	 * Left empty, so rows are never reordered locally; this is why the index conversions below are
	 * identities.
	 */
	@Override
	public void sort()
	{
	}

	@Override
	public int convertRowIndexToModel( int index )
	{
		return index;
	}

	@Override
	public int convertRowIndexToView( int index )
	{
		return index;
	}

	@Override
	public int getViewRowCount()
	{
		return getModelRowCount();
	}
}
