/*
 * Swing tree that shows a cost map's codes as nested nodes and leaves loading, saving and deleting
 * to subclasses through three abstract hooks. The map id set by setData is shared by every hook
 * call, and each change is followed by a full reload, so the tree always shows what loadTree
 * returns.
 */
package ru.seltevo.bgbilling.kernel.base.phone.client;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import ru.seltevo.bgbilling.kernel.base.phone.common.bean.CostMapItem;

/**
 * Дерево кодов карты цен (по префиксам). Загрузку и изменение кодов дают модули-наследники, через
 * свой сервис карты цен.
 */
public abstract class CostMapTree
	extends JTree
{
	/**
	 * Stays -1 until setData is called; reload() before that passes -1 to loadTree.
	 */
	private int costMapId = -1;

	public CostMapTree()
	{
		setModel( new DefaultTreeModel( new DefaultMutableTreeNode() ) );
		// The hidden root holds the empty code, so its children appear as the top-level nodes.
		setRootVisible( false );
		setShowsRootHandles( true );
	}

	/**
	 * Дерево кодов карты цен (корень - пустой код).
	 */
	protected abstract CostMapItem loadTree( int costMapId )
		throws Exception;

	protected abstract void updateItem( int costMapId, CostMapItem item )
		throws Exception;

	protected abstract void deleteItem( int costMapId, String code )
		throws Exception;

	public int getCostMapId()
	{
		return costMapId;
	}

	public void setData( int costMapId )
		throws Exception
	{
		this.costMapId = costMapId;
		reload();
	}

	public void reload()
		throws Exception
	{
		CostMapItem root = loadTree( costMapId );
		DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode( root );
		// A null tree from loadTree leaves a single root with no user object, shown as an empty
		// tree.
		if( root != null )
		{
			addChildren( rootNode, root );
		}
		// A whole new model replaces the old one on every reload, so JTree drops the previous
		// selection and expanded branches.
		setModel( new DefaultTreeModel( rootNode ) );
	}

	private static void addChildren( DefaultMutableTreeNode node, CostMapItem item )
	{
		// A null child list marks a leaf; the recursion copies each CostMapItem subtree node by
		// node.
		if( item.getChildren() == null )
		{
			return;
		}
		for( CostMapItem child : item.getChildren() )
		{
			DefaultMutableTreeNode childNode = new DefaultMutableTreeNode( child );
			node.add( childNode );
			addChildren( childNode, child );
		}
	}

	public CostMapItem getSelectedItem()
	{
		TreePath path = getSelectionPath();
		if( path == null )
		{
			return null;
		}
		Object userObject = ((DefaultMutableTreeNode)path.getLastPathComponent()).getUserObject();
		// Gives null for no selection and for a node without a CostMapItem, such as the empty root
		// created in the constructor.
		return userObject instanceof CostMapItem ? (CostMapItem)userObject : null;
	}

	public void saveItem( CostMapItem item )
		throws Exception
	{
		updateItem( costMapId, item );
		reload();
	}

	public void removeItem( CostMapItem item )
		throws Exception
	{
		deleteItem( costMapId, item.getCode() );
		reload();
	}
}
