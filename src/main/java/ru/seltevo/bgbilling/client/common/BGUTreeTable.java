/*
 * A tree table: one JTree serves as the renderer for TreeNode cells, and the table's rows are the
 * tree's visible rows. With no row sorter, table row i is always tree row i. Expanding or
 * collapsing the tree tells the model that all table data changed, so the table rebuilds its rows.
 * A press in the first column to the left of a node's label toggles that node. The renderer makes
 * the tree as tall as the table and shifts it up so that only the row being drawn shows in each
 * cell.
 */
package ru.seltevo.bgbilling.client.common;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

import ru.seltevo.common.client.treetable.BGTreeTableModel;
import ru.seltevo.common.model.GuiTitlable;
import ru.seltevo.common.model.ListItem;
import ru.seltevo.common.model.TreeNode;

/**
 * Дерево-таблица: первая колонка рисуется деревом (отрисовщик по умолчанию для TreeNode.class),
 * строки таблицы - раскрытые узлы; щелчок по первой колонке раскрывает и сворачивает узлы.
 */
public class BGUTreeTable
	extends BGUTable
{
	private final TreeTableCellRenderer tree;
	/**
	 * Kept for the icon lookup in the tree's cell renderer.
	 */
	private final BGTreeTableModel<?> treeTableModel;

	public BGUTreeTable( BGTreeTableModel<?> model )
	{
		super( model );
		this.treeTableModel = model;
		tree = new TreeTableCellRenderer( model );
		// Hands the tree to the model.
		model.setTree( tree );
		// Sorting is removed because the table row order must match the tree row order.
		setRowSorter( null );
		setDefaultRenderer( TreeNode.class, tree );
		// Row heights must match, or the paint offset would draw the wrong tree row in a cell.
		tree.setRowHeight( getRowHeight() );
		tree.setRootVisible( true );
		tree.setShowsRootHandles( true );
		tree.addTreeExpansionListener( new TreeExpansionListener()
		{
			@Override
			public void treeExpanded( TreeExpansionEvent event )
			{
				// Expanding changes which rows are visible, so the whole table is refreshed.
				model.fireTableDataChanged();
			}

			@Override
			public void treeCollapsed( TreeExpansionEvent event )
			{
				model.fireTableDataChanged();
			}
		} );
		addMouseListener( new MouseAdapter()
		{
			@Override
			public void mousePressed( MouseEvent e )
			{
				// Only the first view column is handled. The x value is shifted into the cell's
				// coordinates and compared with the node's left edge. For example, with the node
				// at x=20, a press at 8 toggles the node and a press at 30 does not.
				if( columnAtPoint( e.getPoint() ) == 0 )
				{
					int row = rowAtPoint( e.getPoint() );
					Rectangle cell = getCellRect( row, 0, false );
					MouseEvent treeEvent = new MouseEvent( tree, e.getID(), e.getWhen(), e.getModifiersEx(), e.getX() - cell.x,
						e.getY(), e.getClickCount(), e.isPopupTrigger() );
					// For a press below the last row, row is -1, the path is null, and nothing
					// happens.
					TreePath path = tree.getPathForRow( row );
					if( path != null && e.getClickCount() == 1 && tree.getRowBounds( row ) != null
						&& treeEvent.getX() < tree.getRowBounds( row ).x )
					{
						if( tree.isExpanded( path ) )
						{
							tree.collapsePath( path );
						}
						else
						{
							tree.expandPath( path );
						}
					}
				}
			}
		} );
	}

	@Override
	public void setRowHeight( int rowHeight )
	{
		super.setRowHeight( rowHeight );
		// JTable's constructor calls setRowHeight before tree is assigned, hence the null check.
		if( tree != null )
		{
			tree.setRowHeight( rowHeight );
		}
	}

	/**
	 * Раскрыть все узлы.
	 */
	public void expand()
	{
		// getRowCount grows as nodes open, so the loop also reaches children revealed by earlier
		// passes.
		for( int i = 0; i < tree.getRowCount(); i++ )
		{
			tree.expandRow( i );
		}
	}

	public void expandPath( TreePath path )
	{
		// Expands the parent so that the path's own node becomes visible; a root-only path is
		// expanded itself.
		tree.expandPath( path.getParentPath() != null ? path.getParentPath() : path );
	}

	public void setSelectionPath( TreePath path )
	{
		// The tree row is used directly as the table row; -1 for a hidden path leaves the
		// selection unchanged.
		int row = tree.getRowForPath( path );
		if( row >= 0 )
		{
			getSelectionModel().setSelectionInterval( row, row );
		}
	}

	public void scrollPathToVisible( TreePath path )
	{
		int row = tree.getRowForPath( path );
		if( row >= 0 )
		{
			scrollRectToVisible( getCellRect( row, 0, true ) );
		}
	}

	public JTree getTree()
	{
		return tree;
	}

	/**
	 * Дерево как отрисовщик первой колонки: рисуется строка visibleRow.
	 */
	private class TreeTableCellRenderer
		extends JTree
		implements TableCellRenderer
	{
		/**
		 * The table row currently being drawn, set just before the tree paints.
		 */
		private int visibleRow;

		TreeTableCellRenderer( BGTreeTableModel<?> model )
		{
			super( model.getTreeModel() );
			setCellRenderer( new DefaultTreeCellRenderer()
			{
				@SuppressWarnings( { "unchecked", "rawtypes" } )
				@Override
				public Component getTreeCellRendererComponent( JTree tree, Object value, boolean selected, boolean expanded, boolean leaf,
															   int row, boolean hasFocus )
				{
					// The label comes from getGuiTitle, then a ListItem title, then
					// String.valueOf.
					String text = value instanceof GuiTitlable titlable ? titlable.getGuiTitle()
						: value instanceof ListItem item ? item.getTitle() : String.valueOf( value );
					super.getTreeCellRendererComponent( tree, text, selected, expanded, leaf, row, hasFocus );
					// A raw cast because the model's type parameter is a wildcard; a non-null icon
					// replaces the default one.
					Icon icon = ((BGTreeTableModel)treeTableModel).getIcon( value );
					if( icon != null )
					{
						setIcon( icon );
					}
					return this;
				}
			} );
		}

		@Override
		public void setBounds( int x, int y, int width, int height )
		{
			// The tree always gets the table's full height at y 0, so every row is laid out and
			// paint can pick one.
			super.setBounds( x, 0, width, BGUTreeTable.this.getHeight() );
		}

		@Override
		public void paint( Graphics g )
		{
			// Shifts the drawing up by whole rows. For example, with a row height of 20, row 3
			// moves by -60 and lands in the cell.
			g.translate( 0, -visibleRow * getRowHeight() );
			super.paint( g );
		}

		@Override
		public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column )
		{
			// The background follows the table's selection colours rather than the tree's.
			setBackground( isSelected ? table.getSelectionBackground() : table.getBackground() );
			visibleRow = row;
			return this;
		}
	}
}
