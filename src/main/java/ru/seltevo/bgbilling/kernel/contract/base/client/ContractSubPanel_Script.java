/*
 * Hosts two tabs for a contract, the script editor and its execution log, and forwards the
 * editor's new, edit, delete and refresh commands to whichever tab is selected by calling
 * performAction with the matching command name. Switching tabs refreshes the tab that just became
 * visible. After a delete it also publishes a contract-tree update event.
 */
package ru.seltevo.bgbilling.kernel.contract.base.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JTabbedPane;

import org.bushe.swing.event.EventBus;

import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.event.UpdateContractTreeEvent;
import ru.seltevo.bgbilling.kernel.contract.script.client.ContractScriptPanel;

public class ContractSubPanel_Script extends ContractSubPanel
{
    private JTabbedPane tabbedPane = new JTabbedPane();

    public ContractSubPanel_Script()
    {
        jbInit();
    }

    private void jbInit()
    {
        tabbedPane.add(new ContractScriptPanel(), "Скрипт");
        tabbedPane.add(new ContractScriptLogPanel( false), "Логи выполнения");

        // Each tab change refreshes the newly selected tab, so a tab shows current data whenever
        // the user opens it.
        tabbedPane.addChangeListener(e ->
        {
            setData();
        });

        setLayout(new GridBagLayout());
        add(tabbedPane, new GridBagConstraints(0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));
    }

    public void setData()
    {
        getSelectedPanel().performAction("refresh");
    }

    @Override
    public void init(ContractEditor parentComponent)
    {
        super.init(parentComponent);
    }

    @Override
    public void newItem()
    {
        getSelectedPanel().performAction("new");
    }

    @Override
    public void editItem()
    {
        getSelectedPanel().performAction("edit");
    }

    @Override
    public void deleteItem()
    {
        getSelectedPanel().performAction("delete");
        // Published only after the selected tab has run its delete action, carrying the current
        // contract id.
        EventBus.publish(new UpdateContractTreeEvent(0, getContractId()));
    }

    private BGUPanel getSelectedPanel()
    {
        // If a tab is not a BGUPanel, this cast throws ClassCastException.
        return (BGUPanel) tabbedPane.getSelectedComponent();
    }

    @Override
    public ClientContext getContext()
    {
        // Builds a new context on each call from the literal "contract" and the contract id read
        // from the parent context, rather than returning the parent context itself.
        return new ClientContext("contract", 0, super.getContext().getContractId(), null);
    }
}
