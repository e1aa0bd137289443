/*
 * Rebuilds one tab for each contract module whose client package provides a class named
 * ObjectModulePanel. For each module of the contract, it loads that class by name and creates it
 * with a no-argument constructor inside a pushed ClientContext. It then hands the new panel the
 * module, the contract and the object id. Modules without installed-module info, a client package
 * or such a class are skipped; if no tab results, a centred label replaces the tab pane. The
 * selected tab's data loads when the tabs are built and again on each tab switch.
 */
package ru.seltevo.bgbilling.kernel.contract.object.client;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;

import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.common.service.ModuleService;

/**
 * Модули объекта договора: для каждого модуля договора, клиент которого даёт панель объекта
 * (&lt;пакет клиента модуля&gt;.ObjectModulePanel, наследник BGPanel), - вкладка с этой панелью.
 */
public class ObjectModuleEditor
	extends BGPanel
{
	private JTabbedPane tabbedPane = new JTabbedPane();
	private JLabel emptyLabel = new JLabel( "Нет модулей договора, работающих с объектами", SwingConstants.CENTER );

	public ObjectModuleEditor()
	{
		super( new BorderLayout() );
		tabbedPane.addChangeListener( e -> {
			if( tabbedPane.getSelectedComponent() instanceof BGPanel panel )
			{
				panel.trySetData();
			}
		} );
	}

	@Override
	public void setData()
		throws Exception
	{
		// Both this panel and the tab pane are emptied first, so repeated calls do not stack old
		// tabs or the label.
		removeAll();
		tabbedPane.removeAll();

		List<BGModule> modules = getWebService( ModuleService.class, 0 ).contractModules( getContractId() );
		if( modules != null )
		{
			for( BGModule bgModule : modules )
			{
				if( bgModule.getInstalledModule() == null || bgModule.getInstalledModule().getPackageClient() == null )
				{
					continue;
				}
				String className = bgModule.getInstalledModule().getPackageClient() + ".ObjectModulePanel";
				Class<?> clazz;
				try
				{
					clazz = Class.forName( className );
				}
				catch( ClassNotFoundException ex )
				{
					continue;
				}

				String moduleName = bgModule.getInstalledModule().getName();
				ClientContext context = new ClientContext( moduleName, bgModule.getId(), getContractId(), ClientUtils.getRBName( clazz ) );
				// The context is pushed before the panel is constructed and popped in finally, so
				// a failing constructor or init does not leave it on the stack.
				ClientContext.push( context );
				try
				{
					BGPanel panel = (BGPanel)clazz.getConstructor().newInstance();
					panel.init( moduleName, bgModule.getId() );
					panel.setContractId( getContractId() );
					panel.setId( getId() );
					tabbedPane.add( panel, bgModule.getTitle() );
				}
				finally
				{
					ClientContext.pop();
				}
			}
		}

		// The tab pane is shown only when at least one module panel was created.
		add( tabbedPane.getTabCount() > 0 ? tabbedPane : emptyLabel, BorderLayout.CENTER );
		revalidate();
		repaint();

		if( tabbedPane.getSelectedComponent() instanceof BGPanel panel )
		{
			panel.trySetData();
		}
	}
}
