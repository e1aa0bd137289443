/*
 * Swing drag-and-drop handler for the web-menu tree that only moves nodes. The selected non-root
 * node is wrapped as a transferable. A drop is accepted only onto a group node that is neither the
 * dragged node nor one of its descendants. importData then moves the node in the DefaultTreeModel,
 * expands and reselects it, and fires "changeData" on the tree.
 */
package ru.seltevo.bgbilling.kernel.admin.web.client;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * Перемещение узлов дерева web-меню перетаскиванием внутри дерева: узел переносится в группу
 * (элементы item - листья), не в самого себя и не в своих потомков.
 */
public class WebMenuTransferHandler
	extends TransferHandler
{
	/**
	 * A private flavor compared by equals, so only transferables made by createTransferable offer
	 * it.
	 */
	private static final DataFlavor NODE_FLAVOR = new DataFlavor( DefaultMutableTreeNode.class, "WebMenuTreeNode" );

	@Override
	public int getSourceActions( JComponent c )
	{
		return MOVE;
	}

	@Override
	protected Transferable createTransferable( JComponent c )
	{
		TreePath path = ((JTree)c).getSelectionPath();
		// With no selection, or with the root selected, returning null means nothing is dragged.
		if( path == null || ((DefaultMutableTreeNode)path.getLastPathComponent()).isRoot() )
		{
			return null;
		}
		DefaultMutableTreeNode node = (DefaultMutableTreeNode)path.getLastPathComponent();
		return new Transferable()
		{
			@Override
			public DataFlavor[] getTransferDataFlavors()
			{
				return new DataFlavor[] { NODE_FLAVOR };
			}

			@Override
			public boolean isDataFlavorSupported( DataFlavor flavor )
			{
				return NODE_FLAVOR.equals( flavor );
			}

			@Override
			public Object getTransferData( DataFlavor flavor )
				throws UnsupportedFlavorException
			{
				if( !isDataFlavorSupported( flavor ) )
				{
					throw new UnsupportedFlavorException( flavor );
				}
				return node;
			}
		};
	}

	@Override
	public boolean canImport( TransferSupport support )
	{
		if( !support.isDrop() || !support.isDataFlavorSupported( NODE_FLAVOR ) )
		{
			return false;
		}
		JTree.DropLocation location = (JTree.DropLocation)support.getDropLocation();
		TreePath targetPath = location.getPath();
		// The dragged node is taken from the current selection, the same source createTransferable
		// used.
		TreePath sourcePath = ((JTree)support.getComponent()).getSelectionPath();
		if( targetPath == null || sourcePath == null )
		{
			return false;
		}
		DefaultMutableTreeNode target = (DefaultMutableTreeNode)targetPath.getLastPathComponent();
		DefaultMutableTreeNode source = (DefaultMutableTreeNode)sourcePath.getLastPathComponent();
		// isNodeDescendant is also true for the node itself. This rejects a drop onto the node or
		// into its own subtree, which would detach that subtree from the tree.
		return isGroup( target ) && !source.isNodeDescendant( target );
	}

	@Override
	public boolean importData( TransferSupport support )
	{
		if( !canImport( support ) )
		{
			return false;
		}
		try
		{
			DefaultMutableTreeNode source = (DefaultMutableTreeNode)support.getTransferable().getTransferData( NODE_FLAVOR );
			JTree.DropLocation location = (JTree.DropLocation)support.getDropLocation();
			DefaultMutableTreeNode target = (DefaultMutableTreeNode)location.getPath().getLastPathComponent();
			WebMenuTree tree = (WebMenuTree)support.getComponent();
			DefaultTreeModel model = (DefaultTreeModel)tree.getModel();

			// getChildIndex is -1 when the drop lands on the node itself rather than between its
			// children; in that case the node is appended after the last child.
			int index = location.getChildIndex();
			if( index < 0 )
			{
				index = target.getChildCount();
			}
			// Moving down inside the same parent: removing the node first shifts the later indexes.
			if( source.getParent() == target && target.getIndex( source ) < index )
			{
				// Example: moving child 1 of a group to drop index 3 in the same group. After the
				// removal the old index 3 is index 2, so the node lands just before the child it
				// was dropped above.
				index--;
			}
			model.removeNodeFromParent( source );
			// Math.min keeps the insert index within the child count left after the removal.
			model.insertNodeInto( source, target, Math.min( index, target.getChildCount() ) );

			TreePath newPath = new TreePath( source.getPath() );
			tree.expandPath( newPath.getParentPath() );
			tree.setSelectionPath( newPath );
			// "changeData" is the event name WebMenuTreeEditor listens for to copy the tree data
			// back into the selected menu.
			tree.fireDataChanged( "changeData" );
			return true;
		}
		catch( Exception ex )
		{
			// Any failure, such as a bad cast or an unsupported flavor, reports the drop as not
			// done.
			return false;
		}
	}

	private static boolean isGroup( DefaultMutableTreeNode node )
	{
		// A group is any node whose user object wraps an XML element not named "item". Nodes
		// holding any other kind of user object are never drop targets.
		return node.getUserObject() instanceof WebMenuUserObject userObject
			&& !"item".equals( userObject.getElement().getNodeName() );
	}
}
