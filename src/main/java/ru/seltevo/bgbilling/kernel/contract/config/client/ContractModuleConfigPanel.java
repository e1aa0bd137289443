/*
 * Shows a tab that browses stored contract module config records. A key list on the left filters
 * them, and a contract-title field, record counter, pager and table sit on the right. Every change
 * of filter, page or selection is routed through named actions. "newSearch" resets the pager and
 * then calls "refresh", which gathers all filter values into table parameters and has the table
 * model load that page. The panel's init action fills the key list from the config service, one
 * element per key it returns.
 */
package ru.seltevo.bgbilling.kernel.contract.config.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import ru.seltevo.bgbilling.client.common.BGControlPanelPages;
import ru.seltevo.bgbilling.client.common.BGSplitPaneNoBorder;
import ru.seltevo.bgbilling.client.common.BGUTabPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.common.field.BGTextField;
import ru.seltevo.bgbilling.kernel.contract.config.common.service.ContractModuleConfigService;
import ru.seltevo.bgbilling.kernel.table.client.BGDataSourceTableModel;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableParams;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.AbstractBGUPanel;

public class ContractModuleConfigPanel extends BGUTabPanel {

    // Фильтр
    private JList<String> keyList = null;
    /**
     * Filled by tableModel.loadData in the refresh action; starts empty until the first load.
     */
    private JLabel recordLabel = new JLabel("");
    private BGTextField contractTitle = new BGTextField(15);
    /**
     * Supplies the current page to refresh; its handler re-runs refresh, so paging keeps the
     * filters and page, while newSearch resets it first.
     */
    private BGControlPanelPages pagePanel = new BGControlPanelPages();

    // Данные
    private BGDataSourceTableModel tableModel = new BGDataSourceTableModel("ContractModuleConfig");
    private BGUTable table = new BGUTable(tableModel);

    @Override
    protected void jbInit() throws Exception {
        setLayout(new GridBagLayout());

        // getFilterPanel creates keyList, so it has to run before the selection listener below is
        // attached to keyList; the 200 sets the initial width of the left pane.
        add(new BGSplitPaneNoBorder(JSplitPane.HORIZONTAL_SPLIT, getFilterPanel(), getDataPanel(), 200),
            new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

        pagePanel.addToHandler(e -> performAction("refresh"));

        // Waiting until valueIsAdjusting is false means a mouse drag across several keys starts a
        // single search when the drag ends, not one per row passed.
        keyList.addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) {
                performAction("newSearch");
            }
        });
    }

    private JPanel getFilterPanel() {
        int gridX = 0;

        keyList = new JList<>();
        keyList.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        keyList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

        JPanel topPanel = new JPanel(new GridBagLayout());

        // gridX++ places the label, clear button and reload button left to right in columns 0, 1
        // and 2; only the label takes the spare width.
        topPanel.add(new JLabel("Фильтр по ключам:"), new GridBagConstraints(gridX++, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 2, 2), 0, 0));
        // The actions are looked up by name in the action map; if one is not registered yet, get
        // returns null and SButton then sets only the text and tooltip.
        topPanel.add(new SButton(getActionMap().get("clearKeyListSelection"), "X", "Очистить выделение списка ключей"), new GridBagConstraints(gridX++, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 2, 2), 0, 0));
        topPanel.add(new SButton(getActionMap().get("initKeyList"), null, "Перезагрузить список ключей"), new GridBagConstraints(gridX++, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 2, 0), 0, 0));

        JPanel panel = new JPanel(new GridBagLayout());

        int gridY = 0;
        panel.add(topPanel, new GridBagConstraints(0, gridY++, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 2, 2), 0, 0));
        panel.add(new JScrollPane(keyList), new GridBagConstraints(0, gridY++, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 2), 0, 0));

        return panel;
    }

    private JPanel getDataPanel() {
        int gridY = 0;
        JPanel panel = new JPanel(new GridBagLayout());

        panel.add(getNavigationPanel(), new GridBagConstraints(0, gridY++, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 2, 0, 0), 0, 0));
        panel.add(getTablePanel(), new GridBagConstraints(0, gridY++, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 2, 0, 0), 0, 0));

        return panel;
    }

    private JPanel getNavigationPanel() {
        contractTitle.setHorizontalAlignment(JTextField.CENTER);
        // A JTextField fires its action on Enter, so pressing Enter in the contract field starts a
        // new search from page one.
        contractTitle.setAction(getActionMap().get("newSearch"));

        int gridX = 0;
        JPanel panel = new JPanel(new GridBagLayout());

        panel.add(new JLabel("Фильтр по договору:"),
                new GridBagConstraints(gridX++, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));

        panel.add(contractTitle,
                new GridBagConstraints(gridX++, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 5), 0, 0));

        panel.add(recordLabel, new GridBagConstraints(gridX++, 0, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 5), 0, 0));

        panel.add(pagePanel, new GridBagConstraints(gridX++, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 0), 0, 0));

        return panel;
    }

    private JPanel getTablePanel() {
        JPanel panel = new JPanel(new GridBagLayout());

        int gridY = 0;
        panel.add(new JScrollPane(table), new GridBagConstraints(0, gridY++, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 0, 0, 0), 0, 0));

        return panel;
    }

    @Override
    protected void initActions() {
        new AbstractBGUPanel.BGActionInit(this, e -> performAction("initKeyList"));

        // Empty text and an empty key selection are still sent as parameters; how the server
        // treats them is decided on its side.
        new AbstractBGUPanel.BGActionRefresh(this, e -> {
            BGUTableParams tableParams = new BGUTableParams()
                    .setModuleId(getContext().getModuleId())
                    .addParam("contractTitle", contractTitle.getText())
                    .addParam("keys", Utils.toString(keyList.getSelectedValuesList()))
                    .setPage(pagePanel.getPage())
                    .setSort(table.getSort());

            tableModel.loadData(ClientContext.getKernelContext(), tableParams, pagePanel, recordLabel);
        });

        new AbstractBGUPanel.DefaultAction(this, "newSearch", "Новый поиск") {
            @Override
            public void actionPerformedImpl(ActionEvent e) throws Exception {
                // Resetting the pager first makes a changed filter start from the first page
                // rather than a page that may not exist under the new filter.
                pagePanel.init();
                performAction("refresh");
            }
        };

        new AbstractBGUPanel.DefaultAction(this, "clearKeyListSelection", "X") {
            @Override
            public void actionPerformedImpl(ActionEvent e) throws Exception {
                // Clearing a non-empty selection fires a list selection event, which the listener
                // in jbInit turns into a new search with no key filter.
                keyList.clearSelection();
            }
        };

        new AbstractBGUPanel.DefaultAction(this, "initKeyList", "R") {
            @Override
            public void actionPerformedImpl(ActionEvent e) throws Exception {
                // A new model is built and swapped in whole, so a reload replaces the old keys
                // instead of adding to them.
                DefaultListModel<String> listModel = new DefaultListModel<>();

                getContext().getPort(ContractModuleConfigService.class, 0)
                        .getKeyList(getContext().getModuleId())
                        .forEach(key -> listModel.addElement(key));

                keyList.setModel(listModel);
            }
        };
    }

    /**
     * Small-margin button that takes its behaviour from an action; a null text keeps whatever
     * label setAction gave it, and the tooltip is always set.
     */
    private class SButton extends JButton {

        public SButton(Action action, String text, String toolTipText) {
            setMargin(new Insets(0, 2, 0, 2));
            if (action != null) {
                setAction(action);
            }
            if (text != null) {
                setText(text);
            }
            setToolTipText(toolTipText);
        }
    }
}
