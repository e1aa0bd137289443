/*
 * Edits a customer's phone contact list in a table: rows are loaded from the JSON array in the
 * editor data, and one blank row is added for typing a new number. On apply it commits the cell
 * being edited, checks every filled-in number for exactly 11 digits, and sends the non-empty rows
 * as a JSON array through the owning panel's updateCustomerContact.
 */
package ru.seltevo.bgbilling.kernel.customer.client.parameter;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.JTable;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.param.client.ParamPhoneData;
import ru.seltevo.bgbilling.kernel.contract.param.client.ParamPhoneTableCellEditor;
import ru.seltevo.bgbilling.kernel.contract.param.client.ParamPhoneTableModel;
import ru.seltevo.bgbilling.kernel.contract.param.client.ParamPhoneToolBar;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.BGTitleLabel;

public class CustomerParamPhoneEditorDialog extends BGEditorDialog<CustomerParamEditorData> {

    /**
     * Shared by the table font and the cell editor so edited and shown text look the same.
     */
    private final static int FONT_SIZE = 14;

    private ParamPhoneTableModel tableModel = new ParamPhoneTableModel();
    private BGUTable table = new BGUTable(tableModel);
    private ParamPhoneToolBar toolBar = new ParamPhoneToolBar(table, tableModel);
    private ParamPhoneTableCellEditor cellEditor;

    public CustomerParamPhoneEditorDialog(String title, CustomerParamEditorData data, String formats) {
        super(title, data);
        this.cellEditor = new ParamPhoneTableCellEditor(table, FONT_SIZE, 11, formats);
    }

    @Override
    public void doDialogPanel() {
        // The editor is registered for column 0's class, so it serves every column of that class.
        table.setDefaultEditor(table.getColumnClass(0), cellEditor);
        table.setRowHeight(22);
        table.setFont(new Font(Font.DIALOG, Font.PLAIN, FONT_SIZE));
        table.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);

        panel.add(new BGTitleLabel(data.parameterTitle), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
        panel.add(toolBar, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        panel.add(BGSwingUtilites.wrapScrollPane(table, 700, 300), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

        // The model is cleared first so a second build of the panel does not duplicate rows.
        tableModel.deleteRows();
        // Each array item must be a JSON object; any other type fails the cast.
        data.getData().forEach(item -> tableModel.addRow(ParamPhoneData.from((JSONObject) item)));
        tableModel.addRow(new ParamPhoneData()); // добавим пустой для добавления нового
    }

    @Override
    public boolean doApply() throws Exception {
        // Commits a value still being typed so the checks below see it in the model.
        cellEditor.stopCellEditing();

        // Only digits are counted: "+1 (234) 567-89-01" strips to "12345678901", 11 digits, and
        // passes, while "123" is rejected; empty rows are exempt.
        if (tableModel.getRows().stream().anyMatch(row -> row.getPhone().replaceAll("[^0-9]", "").length() != 11 && !row.getPhone().isEmpty())) {
            ClientUtils.showErrorMessageDialog("Длина номера должна быть 11 цифр");
            return false;
        }

        JSONArray phones = new JSONArray();
        // Blank rows, including the one added for entry, are left out, so clearing every row sends
        // an empty array.
        tableModel.getRows().stream().filter(row -> !row.getPhone().isEmpty()).forEach(row -> phones.put(row.toJson()));

        // Errors from the save are shown by the panel itself, so this method still returns true.
        data.customerParamPanel.updateCustomerContact(data.contactType, phones);

        return true;
    }
}
