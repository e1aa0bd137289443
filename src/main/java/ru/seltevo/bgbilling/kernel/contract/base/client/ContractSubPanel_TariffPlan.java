/*
 * Groups three tariff views of a contract (global tariffs, personal tariffs and tariff options)
 * into tabs and routes calls to the selected one. Tabs that are BGUPanel receive commands through
 * performAction. Any other tab is handed the editor's document through setDocument and then loads
 * its data. A tab change calls setData, which refreshes only BGUPanel tabs.
 */
package ru.seltevo.bgbilling.kernel.contract.base.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.kernel.tariff.client.ContractCommonTariff;
import ru.seltevo.bgbilling.kernel.tariff.client.ContractPersonalTariff;
import ru.seltevo.bgbilling.kernel.tariff.option.client.ContractTariffOptionEditor;

public class ContractSubPanel_TariffPlan extends ContractSubPanel
{
	private JTabbedPane tabbedPane = new JTabbedPane();

	public ContractSubPanel_TariffPlan()
	{
		jbInit();
	}

	private void jbInit()
	{
		tabbedPane.add(new ContractCommonTariff(), "Глобальные тарифы");
		tabbedPane.add(new ContractPersonalTariff(), "Персональные тарифы");
		tabbedPane.add(new ContractTariffOptionEditor(), "Тарифные опции");

		tabbedPane.addChangeListener(e ->
        {
            setData();
        });

		setLayout(new GridBagLayout());
		add(tabbedPane, new GridBagConstraints(0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));
	}

	private JPanel getSelectedPanel()
	{
		return (JPanel) tabbedPane.getSelectedComponent();
	}

	/**
	 * Does nothing when the selected tab is not a BGUPanel, because such tabs are filled through
	 * setDocument instead.
	 */
	public void setData()
	{
		JPanel panel = getSelectedPanel();
		if (panel instanceof BGUPanel)
		{
			((BGUPanel) panel).performAction("refresh");
		}
	}

	@Override
	public void setDocument(Document document)
	{
		JPanel panel = getSelectedPanel();
		// This check is the inverse of the one in setData, so each tab is updated by exactly one
		// of the two paths.
		if (!(panel instanceof BGUPanel))
		{
            ((BGPanel) panel).trySetDocument(document);
            ((BGPanel) panel).trySetData();
		}
	}

	/**
	 * Requires the selected tab to be a BGUPanel, otherwise the cast throws ClassCastException.
	 * The same holds for editItem and deleteItem.
	 */
	@Override
    public void newItem()
    {
        ((BGUPanel) getSelectedPanel()).performAction("new");
    }

    @Override
    public void editItem()
    {
        ((BGUPanel) getSelectedPanel()).performAction("edit");
    }

    @Override
    public void deleteItem()
    {
        ((BGUPanel) getSelectedPanel()).performAction("delete");
    }
}
