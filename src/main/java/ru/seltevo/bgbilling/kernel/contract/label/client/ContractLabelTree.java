/*
 * Builds a tree from a flat list of label items linked by parent id and keeps which ones are
 * checked. The items map and the checkedIds set are shared: setData refills both, clicks near a
 * row's left edge toggle ids in checkedIds, and the renderer draws each row as a check box read
 * from that set. The selection getters return items in preorder tree order and, without check
 * boxes, also count the rows highlighted in the JTree.
 */
package ru.seltevo.bgbilling.kernel.contract.label.client;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JCheckBox;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

import ru.seltevo.bgbilling.kernel.contract.label.common.bean.ContractLabelItem;
import ru.seltevo.bgbilling.kernel.contract.label.common.service.ContractLabelService;

/**
 * Дерево групп и меток договоров (элементы с кодом родителя). Элементы отмечаются флажками;
 * выбранными считаются отмеченные, а в дереве без флажков - и выделенные.
 */
public class ContractLabelTree
	extends JTree
{
	/**
	 * When false, clicks never toggle checks, highlighted rows count as selected, and the renderer
	 * flattens the box border and swaps its icon for an empty ImageIcon.
	 */
	private final boolean checkBoxes;
	private final boolean showLinkCount;

	private DefaultMutableTreeNode root = new DefaultMutableTreeNode();
	private Map<Integer, ContractLabelItem> items = new HashMap<>();
	private Set<Integer> checkedIds = new HashSet<>();

	public ContractLabelTree()
	{
		this( true, false, false );
	}

	/**
	 * @param checkBoxes флажки у элементов
	 * @param showLinkCount показывать число договоров у элемента
	 * @param rootVisible показывать корень дерева
	 */
	public ContractLabelTree( boolean checkBoxes, boolean showLinkCount, boolean rootVisible )
	{
		this.checkBoxes = checkBoxes;
		this.showLinkCount = showLinkCount;

		setModel( new DefaultTreeModel( root ) );
		setRootVisible( rootVisible );
		setShowsRootHandles( true );
		setCellRenderer( new Renderer() );

		addMouseListener( new MouseAdapter()
		{
			@Override
			public void mousePressed( MouseEvent e )
			{
				if( !ContractLabelTree.this.checkBoxes )
				{
					return;
				}
				TreePath path = getPathForLocation( e.getX(), e.getY() );
				if( path == null )
				{
					return;
				}
				// A click counts as on the check box within 20 pixels of the row's left bound:
				// with bounds.x at 40, a click at x 55 toggles and one at x 65 does not.
				Rectangle bounds = getPathBounds( path );
				// only a click on the check box toggles it
				if( bounds != null && e.getX() < bounds.x + 20 )
				{
					ContractLabelItem item = itemOf( path.getLastPathComponent() );
					if( item != null && !item.isForbiddenEdit() )
					{
						// remove returns false when the id was absent, so this one test both
						// unchecks and checks; forbidden-edit items and the root never get here.
						if( !checkedIds.remove( item.getId() ) )
						{
							checkedIds.add( item.getId() );
						}
						repaint();
					}
				}
			}
		} );
	}

	private static ContractLabelItem itemOf( Object node )
	{
		Object object = ((DefaultMutableTreeNode)node).getUserObject();
		return object instanceof ContractLabelItem item ? item : null;
	}

	public void loadLabels( ContractLabelService service )
		throws Exception
	{
		setData( service.getContractLabelTreeItemList( -1, false ) );
	}

	/**
	 * Строит дерево из списка элементов; отмеченными становятся элементы с признаком selected.
	 */
	public void setData( List<ContractLabelItem> list )
	{
		items.clear();
		// Earlier checks, including ones from setSelectedIds, are dropped; only each item's
		// selected flag decides the new checks.
		checkedIds.clear();
		root.removeAllChildren();
		if( list == null )
		{
			list = Collections.emptyList();
		}

		Map<Integer, DefaultMutableTreeNode> nodes = new HashMap<>();
		List<ContractLabelItem> sorted = new ArrayList<>( list );
		Collections.sort( sorted );
		for( ContractLabelItem item : sorted )
		{
			// All nodes are made in this first pass so the second can attach a child even when its
			// parent comes later in the sorted list. With duplicate ids the last item wins in both
			// maps.
			items.put( item.getId(), item );
			nodes.put( item.getId(), new DefaultMutableTreeNode( item ) );
			if( item.isSelected() )
			{
				checkedIds.add( item.getId() );
			}
		}
		for( ContractLabelItem item : sorted )
		{
			// An unknown parent id, or one equal to the item's own id, puts the item at the top
			// level; e.g. parent 0 with no item 0 goes under root.
			DefaultMutableTreeNode parent = nodes.get( item.getParentId() );
			(parent != null && item.getParentId() != item.getId() ? parent : root).add( nodes.get( item.getId() ) );
		}
		checkedIds.retainAll( items.keySet() );

		((DefaultTreeModel)getModel()).reload();
		// reload runs before this loop; getRowCount grows as rows expand and the new rows fall
		// after i, so every level opens.
		for( int i = 0; i < getRowCount(); i++ )
		{
			expandRow( i );
		}
	}

	/**
	 * Добавляет в parents коды всех родителей элемента.
	 */
	public void addParents( ContractLabelItem item, Set<Integer> parents )
	{
		ContractLabelItem parent = items.get( item.getParentId() );
		// Walks up until a parent is unknown or already in parents, which also ends a cycle. From
		// item 5 in a chain 5 -> 3 -> 1, parents gains 3 and 1.
		while( parent != null && parents.add( parent.getId() ) )
		{
			parent = items.get( parent.getParentId() );
		}
	}

	/**
	 * Выбранные элементы в порядке дерева; withParents - с их родителями.
	 */
	public List<ContractLabelItem> getSelectedItems0( boolean withParents )
	{
		Set<Integer> ids = new LinkedHashSet<>( checkedIds );
		// The JTree selection counts only in a tree without check boxes.
		TreePath[] paths = checkBoxes ? null : getSelectionPaths();
		if( paths != null )
		{
			for( TreePath path : paths )
			{
				ContractLabelItem item = itemOf( path.getLastPathComponent() );
				if( item != null )
				{
					ids.add( item.getId() );
				}
			}
		}
		if( withParents )
		{
			Set<Integer> parents = new HashSet<>();
			ids.stream().map( items::get ).filter( i -> i != null ).forEach( i -> addParents( i, parents ) );
			ids.addAll( parents );
		}

		List<ContractLabelItem> result = new ArrayList<>();
		// The preorder walk fixes the order and drops ids with no node, such as unknown ids from
		// setSelectedIds.
		Enumeration<?> e = root.preorderEnumeration();
		while( e.hasMoreElements() )
		{
			ContractLabelItem item = itemOf( e.nextElement() );
			if( item != null && ids.contains( item.getId() ) )
			{
				result.add( item );
			}
		}
		return result;
	}

	public List<ContractLabelItem> getSelectedItems()
	{
		return getSelectedItems0( false );
	}

	/**
	 * Коды выбранных элементов; withParents - с кодами их родителей.
	 */
	public List<Integer> getSelectedItems( boolean withParents )
	{
		return getSelectedItems0( withParents ).stream().map( ContractLabelItem::getId ).collect( Collectors.toList() );
	}

	public List<Integer> getSelectedIds()
	{
		return getSelectedItems( false );
	}

	public void setSelectedIds( Collection<Integer> ids )
	{
		// Replaces all checks with ids, or clears them on null; clearing the JTree selection keeps
		// old highlighted rows out of the result.
		checkedIds.clear();
		if( ids != null )
		{
			checkedIds.addAll( ids );
		}
		clearSelection();
		repaint();
	}

	private class Renderer
		implements TreeCellRenderer
	{
		/**
		 * One check box stamps every row, so each call sets every property it uses and nothing
		 * carries over from the previous row.
		 */
		private final JCheckBox checkBox = new JCheckBox();

		@Override
		public Component getTreeCellRendererComponent( JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row,
													   boolean hasFocus )
		{
			ContractLabelItem item = itemOf( value );
			String text = item == null ? "" : item.getTitle();
			if( item != null && showLinkCount )
			{
				text += " (" + item.getContractLinkCount() + ")";
			}
			checkBox.setText( text );
			checkBox.setSelected( item != null && checkedIds.contains( item.getId() ) );
			checkBox.setEnabled( item == null || !item.isForbiddenEdit() );
			checkBox.setOpaque( selected );
			checkBox.setBackground( selected ? javax.swing.UIManager.getColor( "Tree.selectionBackground" ) : tree.getBackground() );
			checkBox.setBorderPaintedFlat( !checkBoxes );
			if( !checkBoxes )
			{
				checkBox.setIcon( new javax.swing.ImageIcon() );
			}
			return checkBox;
		}
	}
}
