/*
 * Shows the tariff labels as a tree of checkboxes that filters the tariff plan list.
 * setLabelTreeData fetches the label items from TariffService, and LabelTree builds nodes from
 * their id and parent id. A click on a row flips the item's own selected flag and makes
 * TariffPanel reset its pages and reload. The checked state lives in the TariffLabelItem objects,
 * and getSelectedIds reads it back by walking the tree.
 */
package ru.seltevo.bgbilling.kernel.tariff.client;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffLabelItem;
import ru.seltevo.bgbilling.kernel.tariff.common.service.TariffService;

/**
 * Фильтр списка тарифных планов по меткам тарифов: дерево меток с флажками; изменение отметок
 * перечитывает список.
 */
public class TariffLabelPanel
	extends JPanel
{
	private final TariffPanel tariffPanel;

	final LabelTree filterLabelTree = new LabelTree();

	public TariffLabelPanel( TariffPanel tariffPanel )
	{
		super( new BorderLayout() );
		this.tariffPanel = tariffPanel;
		setBorder( new BGTitleBorder( " Метки " ) );
		add( new JScrollPane( filterLabelTree ), BorderLayout.CENTER );
	}

	/**
	 * Загрузка дерева меток тарифов (без отметок).
	 */
	public void setLabelTreeData()
	{
		// tryCall runs the load through TariffPanel, whose context supplies the service port; the
		// tree is replaced only when the fetch returns.
		tariffPanel.tryCall( () -> {
			List<TariffLabelItem> items = tariffPanel.getContext().getPort( TariffService.class ).getTariffLabelTreeItemList( 0 );
			filterLabelTree.setData( items );
		} );
	}

	class LabelTree
		extends JTree
	{
		private final DefaultMutableTreeNode root = new DefaultMutableTreeNode( "Метки" );

		LabelTree()
		{
			setModel( new DefaultTreeModel( root ) );
			setRootVisible( false );
			setShowsRootHandles( true );
			setCellRenderer( new CheckRenderer() );
			addMouseListener( new MouseAdapter()
			{
				@Override
				public void mousePressed( MouseEvent e )
				{
					TreePath path = getPathForLocation( e.getX(), e.getY() );
					if( path == null )
					{
						return;
					}
					Object userObject = ((DefaultMutableTreeNode)path.getLastPathComponent()).getUserObject();
					if( userObject instanceof TariffLabelItem item )
					{
						// The click flips the flag wherever the row is hit, not just on the box; a
						// click on empty space gives no path and is ignored.
						item.setSelected( !item.isSelected() );
						repaint();
						tariffPanel.initPages();
						tariffPanel.trySetData();
					}
				}
			} );
		}

		void setData( List<TariffLabelItem> items )
		{
			root.removeAllChildren();
			// All nodes are created in a first pass, so a child listed before its parent still
			// finds it in the second pass.
			Map<Integer, DefaultMutableTreeNode> nodes = new HashMap<>();
			for( TariffLabelItem item : items )
			{
				nodes.put( item.getId(), new DefaultMutableTreeNode( item ) );
			}
			for( TariffLabelItem item : items )
			{
				// An item whose parent id is not among the loaded items goes straight under the
				// hidden root.
				DefaultMutableTreeNode parent = nodes.getOrDefault( item.getParentId(), root );
				parent.add( nodes.get( item.getId() ) );
			}
			((DefaultTreeModel)getModel()).reload();
			// getRowCount is read on every pass, so rows revealed by expanding row i are expanded
			// later in the same loop, and the whole tree ends up open.
			for( int i = 0; i < getRowCount(); i++ )
			{
				expandRow( i );
			}
		}

		/**
		 * Collects the ids of checked items in depth-first order, parents before their children;
		 * the hidden root itself is never included.
		 */
		List<Integer> getSelectedIds()
		{
			List<Integer> result = new ArrayList<>();
			for( int i = 0; i < root.getChildCount(); i++ )
			{
				collect( (DefaultMutableTreeNode)root.getChildAt( i ), result );
			}
			return result;
		}

		private void collect( DefaultMutableTreeNode node, List<Integer> result )
		{
			// A checked child is collected even when its parent is not checked, since the walk
			// goes into every child.
			if( node.getUserObject() instanceof TariffLabelItem item && item.isSelected() )
			{
				result.add( item.getId() );
			}
			for( int i = 0; i < node.getChildCount(); i++ )
			{
				collect( (DefaultMutableTreeNode)node.getChildAt( i ), result );
			}
		}
	}

	static class CheckRenderer
		implements TreeCellRenderer
	{
		/**
		 * One checkbox is reused for every cell: each call re-sets its text and state, so painting
		 * stamps it per row. The tree's selection and focus arguments are ignored; only the item's
		 * flag is shown.
		 */
		private final JCheckBox checkBox = new JCheckBox();

		@Override
		public Component getTreeCellRendererComponent( JTree tree, Object value, boolean selected, boolean expanded, boolean leaf,
													   int row, boolean hasFocus )
		{
			Object userObject = ((DefaultMutableTreeNode)value).getUserObject();
			if( userObject instanceof TariffLabelItem item )
			{
				checkBox.setText( item.getTitle() );
				checkBox.setSelected( item.isSelected() );
			}
			else
			{
				// Nodes without a label item, such as the root, show their object's text and are
				// never checked.
				checkBox.setText( String.valueOf( userObject ) );
				checkBox.setSelected( false );
			}
			checkBox.setOpaque( false );
			return checkBox;
		}
	}
}
