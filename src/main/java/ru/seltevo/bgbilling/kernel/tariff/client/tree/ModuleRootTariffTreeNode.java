/*
 * Renders the root of a module's subtree as a label with the module icon, showing the module title
 * or, when none is set, the configured title of the node type.
 */
package ru.seltevo.bgbilling.kernel.tariff.client.tree;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import ru.seltevo.bgbilling.client.util.ClientUtils;

/**
 * Корень поддерева модуля в дереве тарифа: показывает название модуля.
 */
public class ModuleRootTariffTreeNode
	extends DefaultTariffTreeNode
{
	private static final Icon icon = ClientUtils.getIcon( "module" );

	private int moduleId;

	private String moduleTitle;

	private JLabel view;

	public int getModuleId()
	{
		return moduleId;
	}

	public void setModuleId( int moduleId )
	{
		this.moduleId = moduleId;
	}

	public String getModuleTitle()
	{
		return moduleTitle;
	}

	public void setModuleTitle( String moduleTitle )
	{
		this.moduleTitle = moduleTitle;
	}

	@Override
	public Component getView()
		throws Exception
	{
		// The label is built once and reused, while its text is reset on every call so that a
		// changed title appears on the next repaint.
		if( view == null )
		{
			view = new JLabel( icon, SwingConstants.LEFT );
		}
		view.setText( moduleTitle != null ? moduleTitle : config.getTypeTitle( type ) );
		return view;
	}
}
