/*
 * Draws tariff tree nodes. A node whose user object is a Swing component is drawn as that
 * component; the editor reuses this class for nodes that are not components.
 */
package seltevo.billing.module.tariff;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Отрисовка узлов дерева тарифа: компонент узла, если узел его дает, иначе текст.
 */
public class TariffTreeRenderer
	extends DefaultTreeCellRenderer
{
	@Override
	public Component getTreeCellRendererComponent( JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row,
												   boolean hasFocus )
	{
		Object userObject = value instanceof DefaultMutableTreeNode node ? node.getUserObject() : value;
		if( userObject instanceof Component component )
		{
			return component;
		}
		// The user object is passed instead of the node, so the label text comes from the user
		// object's toString.
		return super.getTreeCellRendererComponent( tree, userObject, selected, expanded, leaf, row, hasFocus );
	}
}
