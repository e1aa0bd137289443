/*
 * Builds one report tab for each module attached to the contract, creating each module's
 * client-side ServiceReportPanel by reflection under a pushed ClientContext. Tabs are built only
 * while the pane is empty. setData refreshes the selected tab once, and after that each tab switch
 * refreshes the newly selected tab. An UpdateContractTreeEvent for this contract removes all tabs
 * and rebuilds them, with the fl flag muting tab-change refreshes during the rebuild. Edit, delete
 * and refresh actions are forwarded to the selected tab.
 */
package ru.seltevo.bgbilling.kernel.contract.base.client;

import seltevo.billing.module.services.ServicePanel;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.lang.reflect.Constructor;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import org.bushe.swing.event.EventBus;
import org.bushe.swing.event.EventSubscriber;

import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.event.UpdateContractTreeEvent;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.common.service.ModuleService;
import ru.seltevo.common.Utils;

/**
 * Закладка с отчётами модулей договора.
 *
 */
public class ContractPanel_Report extends ContractPanel implements EventSubscriber<UpdateContractTreeEvent>
{
	private JTabbedPane reportTabbedPane = new JTabbedPane();

	public ContractPanel_Report( ContractEditor editor)
	{
		init( editor);

		jbInit();

		// Every constructed panel receives contract tree updates; onEvent filters them by contract
		// id.
		EventBus.subscribe( UpdateContractTreeEvent.class, this);
	}

	private void jbInit()
	{
		reportTabbedPane.setTabPlacement( JTabbedPane.TOP);

		setLayout( new GridBagLayout());
		add( reportTabbedPane, new GridBagConstraints( 0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0), 0, 0));
	}

	/**
	 * Reset by onEvent, so the next setData refreshes the selected tab again.
	 */
	private boolean inited = false;

	public void setData()
	{
		if( !inited)
		{
			inited = true;
			refreshSelectedPanel();
		}
	}

	protected void refreshSelectedPanel()
	{
		JPanel panel = getSelectedTab();

		if( panel != null)
		{
			// BGPanel tabs reload through trySetData and BGUPanel tabs through their refresh
			// action; tabs of any other type are left alone.
			if( (Object)panel instanceof BGPanel)
			{
				((BGPanel)(Object)panel).trySetData();
			}
			else
				if( panel instanceof BGUPanel)
				{
					((BGUPanel)panel).performAction( "refresh");
				}
		}
	}

	@Override
	public void actionPerformed( ActionEvent e)
	{
		if( "refresh".equals( e.getActionCommand()))
		{
			refreshSelectedPanel();
		}
		else
		{
			super.actionPerformed( e);
		}
	}

	@Override
	public void init( ContractEditor editor)
	{
		super.init( editor);

		// Only an empty pane is filled, so repeated init calls do not duplicate tabs; onEvent
		// empties the pane first to force a rebuild.
		if( reportTabbedPane.getTabCount() == 0)
		{
			try
			{
				reportTabbedPane.removeAll();

				List<BGModule> contractModules = getWebService( ModuleService.class, 0).contractModules( getContractId());

				if( Utils.notEmptyCollection( contractModules))
				{
					for( BGModule bgModule : contractModules)
					{
						int packageID = bgModule.getId();
						String packageName = bgModule.getInstalledModule().getPackageClient();
						String packageTitle = bgModule.getTitle();

						// Modules without a client package or a title, or with id -1, get no tab.
						if( packageName != null && packageTitle != null && packageID != -1)
						{
							try
							{
								String className = packageName + ".ServiceReportPanel";

								// The module name comes from module.id in the package's setup
								// bundle, falling back to this panel's module.
								String module = ClientUtils.getValueFromResourceBundle( packageName + ".setup", "module.id", this.module);

								ClientContext context = new ClientContext( module, packageID, getContractId(), rb_name);

								// The context is pushed while the panel is created and popped in
								// finally, including when the panel is skipped or fails to load.
								ClientContext.push( context);
								try
								{
									JPanel panel = Utils.newInstance( className, JPanel.class);

									if( (Object)panel instanceof ServicePanel)
									{
										( (ServicePanel)(Object)panel).init( getContractId(), packageID);
									}
									else
										if( panel instanceof BGUPanel)
										{
											// A BGUPanel is created a second time through its
											// ClientContext constructor, and that instance
											// replaces the first one.
											Constructor<?> constructor = panel.getClass().getConstructor( ClientContext.class);
											panel = (BGUPanel)constructor.newInstance( context);
										}
										else
										{
											// Panels of any other type get no tab; the finally
											// block still pops the context.
											continue;
										}

									reportTabbedPane.add( panel, packageTitle);
								}
								finally
								{
									ClientContext.pop();
								}
							}
							catch( Exception ex)
							{
								// A module that fails shows an error dialog, and the loop moves on
								// to the next module.
								ClientUtils.showErrorMessageDialog( ex);
							}
						}
					}
				}

				// Refreshes each newly selected tab unless fl is set during a rebuild.
				reportTabbedPane.addChangeListener( event -> {
					if( !fl)
					{
						refreshSelectedPanel();
					}
				});

			}
			catch( Exception ex)
			{
				ClientUtils.showErrorMessageDialog( ex);
			}
		}
	}

	private JPanel getSelectedTab()
	{
		return (JPanel)reportTabbedPane.getSelectedComponent();
	}

	@Override
	public void deleteItem()
	{
		Component comp = reportTabbedPane.getSelectedComponent();
		if( comp instanceof BGPanel)
		{
			((BGPanel)comp).deleteItem();
		}
	}

	@Override
	public void editItem()
	{
		Component comp = reportTabbedPane.getSelectedComponent();
		if( comp instanceof BGPanel)
		{
			((BGPanel)comp).editItem();
		}
	}

	@Override
	public void onEvent( UpdateContractTreeEvent event)
	{
		inited = false;
		fl = true;

		// inited is reset for any contract's event, so the next setData refreshes the selected tab
		// even when nothing was rebuilt.
		if( event.getContractId() == getContractId())
		{
			// Removing tabs one by one changes the selection and fires change events, which fl
			// keeps from triggering refreshes.
			while( reportTabbedPane.getTabCount() > 0)
			{
				reportTabbedPane.removeTabAt( 0);
			}
			init( editor);
		}

		fl = false;
	}
}
