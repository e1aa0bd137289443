/*
 * Edits tariff tree nodes in place. When a node's user object is a Swing component, that same
 * component is returned as the editor, so the node's panel handles its own input. Other nodes get
 * a fresh renderer component. Every cell counts as editable, and the edited value is read back
 * from the stored node.
 */
package seltevo.billing.module.tariff;

import java.awt.Component;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellEditor;

/**
 * Редактор узла дерева тарифа: компонент узла (его панель) редактируется на месте.
 */
public class TariffTreeEditor
	extends AbstractCellEditor
	implements TreeCellEditor
{
	/**
	 * Node given to the last getTreeCellEditorComponent call; getCellEditorValue unwraps it.
	 */
	private Object value;

	@Override
	public Component getTreeCellEditorComponent( JTree tree, Object value, boolean isSelected, boolean expanded, boolean leaf, int row )
	{
		this.value = value;
		Object userObject = value instanceof DefaultMutableTreeNode node ? node.getUserObject() : value;
		if( userObject instanceof Component component )
		{
			return component;
		}
		// Non-component nodes are shown with the focused look (hasFocus true) of a new renderer.
		return new TariffTreeRenderer().getTreeCellRendererComponent( tree, value, isSelected, expanded, leaf, row, true );
	}

	@Override
	public boolean isCellEditable( EventObject event )
	{
		return true;
	}

	@Override
	public Object getCellEditorValue()
	{
		return value instanceof DefaultMutableTreeNode node ? node.getUserObject() : value;
	}
}
