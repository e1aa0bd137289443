/*
 * Tab that hosts one ContractStatusMonitorPanel filling the whole area and drives it only by
 * action command strings: the tab's new, edit and delete methods forward "new", "edit" and
 * "delete", and "refresh" is sent when the layout is built and on every setData.
 */
package ru.seltevo.bgbilling.kernel.contract.status.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import ru.seltevo.bgbilling.client.common.BGTabPanel;

public class ContractStatusMonitorTabPanel extends BGTabPanel {

    public static final String TAB_ID = "contractStatusMonitor";

    private ContractStatusMonitorPanel contractStatusMonitorPanel = null;

    public ContractStatusMonitorTabPanel() {
        super(TAB_ID, "Монитор статуса");
        // The monitor panel must exist before jbInit, which adds it and immediately asks it to
        // refresh.
        contractStatusMonitorPanel = new ContractStatusMonitorPanel();
        jbInit();
    }

    private void jbInit() {
        setLayout(new GridBagLayout());

        this.add(contractStatusMonitorPanel, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        contractStatusMonitorPanel.performAction("refresh");
    }

    public void newItem() {
        contractStatusMonitorPanel.performAction("new");
    }

    public void editItem() {
        contractStatusMonitorPanel.performAction("edit");
    }

    public void deleteItem() {
        contractStatusMonitorPanel.performAction("delete");
    }

    @Override
    public void setData() {
        contractStatusMonitorPanel.performAction("refresh");
    }
}
