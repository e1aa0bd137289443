/*
 * Tab window holding two registry-load tabs, "Платежи" and "Расходы"; actionPerformed passes each
 * event on to whichever tab is currently selected.
 */
package ru.seltevo.bgbilling.kernel.integration.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.JTabbedPane;

import ru.seltevo.bgbilling.client.common.BGTabPanel;

/**
 * Окно для загрузки /ведения реестров платежей и расходов
 */
public class RegistryLoadTabPanel extends BGTabPanel
{
	/**
	 * Tab identifier given to BGTabPanel together with the window title.
	 */
	public static final String TAB_ID = "PaymentLoad";
	private JTabbedPane tab = new JTabbedPane();
	
	
	public RegistryLoadTabPanel()
	{
		super(TAB_ID, "Загрузка платежей / расходов");
		this.module = "admin.integration";
		
		tryCall(() -> jbInit());
	}
	
	private void jbInit()
	{
		tab.addTab("Платежи", new PaymentLoad());
		tab.addTab("Расходы", new ChargeLoad());
		
		this.setLayout(new GridBagLayout());
		add(tab, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
	}
	
	@Override 
	public void actionPerformed(ActionEvent e)
	{
		// пересылка события активной вкладке
		RegistryLoad panel = (RegistryLoad)tab.getSelectedComponent();
		// Only the visible tab receives the event; when no tab is selected, the event is dropped.
		if (panel != null)
			panel.actionPerformed(e);
	}
}
