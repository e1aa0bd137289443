/*
 * Paged table of status log entries for one object of the current contract. setObjectId picks the
 * object, and loadStatusLogData empties the table, resets the page count and then loads the
 * current page through the "StatusLog" table model, which is also given the page control and the
 * count label to update. Page changes and the refresh action both call back into
 * loadStatusLogData.
 */
package ru.seltevo.bgbilling.kernel.contract.status.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import ru.seltevo.bgbilling.client.common.BGControlPanelPages;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.kernel.table.client.BGDataSourceTableModel;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableParams;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.function.Async;

public class StatusLogPanel extends BGUPanel {

    /**
     * Starts at 0, which already passes the load check; only a negative id skips loading.
     */
    private int objectId = 0;
    private JLabel logCount = new JLabel();
    private BGControlPanelPages pages = new BGControlPanelPages();
    private BGDataSourceTableModel statusLogTableModel = new BGDataSourceTableModel("StatusLog");

    @Override
    protected void jbInit() throws Exception {
        setLayout( new GridBagLayout());

        add(getTopPanle(), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5,0,0,5), 0, 0));
        add(new JScrollPane(new BGUTable(statusLogTableModel)), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5,0,0,0), 0, 0));

        // Moving to another page reloads with the page now selected.
        pages.addToHandler( event -> loadStatusLogData());
    }

    private JPanel getTopPanle() {
        JPanel panel = new JPanel( new GridBagLayout());
        panel.add(logCount, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0,0,0,0), 0, 0));
        panel.add(pages, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0,10,0,0), 0, 0));
        return panel;
    }

    public void setObjectId(int objectId) {
        this.objectId = objectId;
    }

    public void loadStatusLogData() {
        statusLogTableModel.deleteRows();
        pages.getPage().setPageCount(0);
        // The table is emptied and the page count reset even when loading is skipped.
        if (objectId > -1) {
            // The request carries the contract id from the panel context, the object id and the
            // current page.
            Async.ofWithTry(() -> {
                BGUTableParams tableParams = new BGUTableParams()
                        .setContractId(getContext().getContractId())
                        .addParam("objectId", objectId)
                        .setPage(pages.getPage());
                statusLogTableModel.loadData(getKernelContext(), tableParams, pages, logCount);
            });
        }
    }

    @Override
    protected void initActions() {
        new AbstractBGUPanel.BGActionRefresh(this, e -> {
            // Refresh goes back to the first page before reloading.
            pages.setPageIndex(1);
            loadStatusLogData();
        });
    }
}
