/*
 * Dialog listing the change history of one payer field. The constructor stores the title and the
 * parent panel and opens the dialog at once. doDialogPanel asks the customer service for the log
 * of the field key for the current payer. It adds a user name to each entry and fills a
 * three-column table.
 */
package ru.seltevo.bgbilling.kernel.customer.client.parameter;

import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.JTable;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.BGTitleLabel;
import ru.seltevo.common.client.table.BGTableModel;

/**
 * История изменения параметра плательщика (журнал customer_log по ключу поля); открывается сразу.
 */
public class CustomerParamHistoryDialog extends BGEditorDialog<String> {

    /**
     * Columns read the entry keys date, user and value. With AUTO_RESIZE_LAST_COLUMN, the value
     * column absorbs width changes.
     */
    private final BGTableModel<JSONObject> tableModel = new BGTableModel<>(CustomerParamHistoryDialog.class.getName()) {
        @Override
        protected void initColumns() {
            addColumn("Время", 130, 150, 180, "date", false);
            addColumn("Пользователь", 100, 150, 200, "user", false);
            addColumn("Значение", -1, -1, -1, "value", false);
        }
    };
    private final BGUTable table = new BGUTable(tableModel);
    private final String title;
    private final CustomerParamPanel customerParamPanel;

    public CustomerParamHistoryDialog(String title, String fieldKey, CustomerParamPanel customerParamPanel) {
        // The field key becomes the dialog data, which doDialogPanel passes to the log request.
        super("История изменения параметра", fieldKey, customerParamPanel.getContext());
        this.title = title;
        this.customerParamPanel = customerParamPanel;
        // Comes after the field assignments because doDialogPanel reads title and
        // customerParamPanel.
        open();
    }

    @Override
    public void doDialogPanel() {
        table.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
        panel.add(new BGTitleLabel(title), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
        panel.add(BGSwingUtilites.wrapScrollPane(table, 600, 300), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

        tryCall(() -> {
            JSONArray log = new JSONArray(customerParamPanel.getCustomerService().customerParameterLog(getContext().getCustomerId(), data));
            // Rows are cleared before loading, so building the panel again does not duplicate
            // entries.
            tableModel.deleteRows();
            for (int i = 0; i < log.length(); i++) {
                JSONObject item = log.getJSONObject(i);
                // The user column is not in the log entry itself; it is resolved from userId,
                // which optInt reads as 0 when absent.
                item.put("user", customerParamPanel.getUserName(item.optInt("userId")));
                tableModel.addRow(item);
            }
        });
    }
}
