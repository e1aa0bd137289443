/*
 * Tree-table model whose rows are supplied by a JTree: row i is the node on the tree's i-th
 * visible row, so rows appear and vanish as branches expand and collapse. An inner TreeModel
 * answers the tree from the root field and children(). setData swaps the root, notifies the tree
 * listeners, expands the first row and then notifies the table. setTree must be called before any
 * rows appear, because row count and row lookup come from that JTree. Column 0 carries the node;
 * other columns are read as in the base model.
 */
package ru.seltevo.common.client.treetable;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.TreeNode;

/**
 * Модель дерева-таблицы: строки - видимые (раскрытые) узлы дерева с корнем root, первая колонка - дерево.
 * Дочерние узлы - getChildren() узла.
 */
public class BGTreeTableModel<T>
	extends BGTableModel<T>
{
	protected T root;
	private JTree tree;
	/**
	 * Listeners registered by the JTree through the inner model; only setData notifies them.
	 */
	private final List<TreeModelListener> treeListeners = new ArrayList<>();

	private final TreeModel treeModel = new TreeModel()
	{
		@Override
		public Object getRoot()
		{
			return root;
		}

		@Override
		public Object getChild( Object parent, int index )
		{
			// Children are recomputed on every call; an index past the list throws
			// IndexOutOfBoundsException.
			return children( parent ).get( index );
		}

		@Override
		public int getChildCount( Object parent )
		{
			return children( parent ).size();
		}

		@Override
		public boolean isLeaf( Object node )
		{
			// Any node whose child list is empty or missing counts as a leaf.
			return children( node ).isEmpty();
		}

		// Ignored: editing a tree cell does not change the node.
		@Override
		public void valueForPathChanged( TreePath path, Object newValue )
		{
		}

		@Override
		public int getIndexOfChild( Object parent, Object child )
		{
			return children( parent ).indexOf( child );
		}

		@Override
		public void addTreeModelListener( TreeModelListener listener )
		{
			treeListeners.add( listener );
		}

		@Override
		public void removeTreeModelListener( TreeModelListener listener )
		{
			treeListeners.remove( listener );
		}
	};

	public BGTreeTableModel( String tableId )
	{
		// No row class and no kept selection.
		super( tableId );
	}

	/**
	 * Дочерние узлы: TreeNode.getChildren() либо метод getChildren() объекта.
	 */
	protected List<?> children( Object node )
	{
		if( node == null )
		{
			return Collections.emptyList();
		}
		if( node instanceof TreeNode<?> treeNode )
		{
			List<?> children = treeNode.getChildren();
			return children != null ? children : Collections.emptyList();
		}
		try
		{
			// Only a public getChildren() that returns a List counts; any other result, or a
			// reflection error, means no children.
			Method method = node.getClass().getMethod( "getChildren" );
			Object children = method.invoke( node );
			return children instanceof List<?> list ? list : Collections.emptyList();
		}
		catch( ReflectiveOperationException ex )
		{
			return Collections.emptyList();
		}
	}

	public TreeModel getTreeModel()
	{
		return treeModel;
	}

	public void setTree( JTree tree )
	{
		this.tree = tree;
	}

	public T getRoot()
	{
		return root;
	}

	/**
	 * Новое дерево с корнем root (корень раскрыт).
	 */
	public void setData( T root )
	{
		this.root = root;
		// A null root sends a null path.
		TreeModelEvent event = new TreeModelEvent( treeModel, root != null ? new TreePath( root ) : null );
		// Iterates over a copy, so a listener may register or unregister while it is being
		// notified.
		for( TreeModelListener listener : new ArrayList<>( treeListeners ) )
		{
			listener.treeStructureChanged( event );
		}
		if( tree != null && root != null )
		{
			// Expands tree row 0 so that the next level shows at once.
			tree.expandRow( 0 );
		}
		fireTableDataChanged();
	}

	/**
	 * Значок узла; null - значок по умолчанию.
	 */
	public Icon getIcon( T node )
	{
		return null;
	}

	@Override
	public Class<?> getColumnClass( int column )
	{
		// The tree column reports TreeNode.class whatever the node type; the other columns follow
		// the base rules.
		return column == 0 ? TreeNode.class : super.getColumnClass( column );
	}

	@Override
	public int getRowCount()
	{
		// Counts visible tree rows; without a JTree the table is empty.
		return tree != null ? tree.getRowCount() : 0;
	}

	@SuppressWarnings( "unchecked" )
	@Override
	public T getRow( int index )
	{
		if( tree == null || index < 0 || index >= tree.getRowCount() )
		{
			return null;
		}
		TreePath path = tree.getPathForRow( index );
		// Unchecked cast: the tree holds only the root and objects from children(), and these are
		// taken to be T.
		return path != null ? (T)path.getLastPathComponent() : null;
	}

	@Override
	public List<T> getRows()
	{
		// A fresh list of the currently visible nodes, unlike the base getRows, which returns its
		// stored list.
		List<T> result = new ArrayList<>();
		for( int i = 0; i < getRowCount(); i++ )
		{
			result.add( getRow( i ) );
		}
		return result;
	}

	@Override
	public Object getValueAt( int row, int column )
	{
		T node = getRow( row );
		if( node == null )
		{
			return null;
		}
		try
		{
			return getValueAt( node, column );
		}
		catch( Exception ex )
		{
			return null;
		}
	}

	@Override
	public Object getValue( T node, int column )
		throws Exception
	{
		// Column 0 yields the node itself; other columns read properties of the node.
		return column == 0 ? node : super.getValue( node, column );
	}
}
