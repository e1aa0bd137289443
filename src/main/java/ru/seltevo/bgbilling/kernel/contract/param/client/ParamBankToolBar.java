/*
 * Toolbar for a bank-details table with new, edit, delete and delete-all buttons, all handled by
 * one listener. New and edit open BankEditorDialog, which copies its fields into the row's
 * ParamBankData only when applied. After every button press, including an unknown command, an
 * updateData property change is fired so the owner can react.
 */
package ru.seltevo.bgbilling.kernel.contract.param.client;

import javax.swing.JToolBar;

import ru.seltevo.bgbilling.client.common.BGDialogToolBar;
import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.field.BGTextField;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.client.table.BGTableModel;

public class ParamBankToolBar extends BGDialogToolBar {

    public ParamBankToolBar(BGUTable table, BGTableModel<ParamBankData> tableModel) {
        setOrientation(JToolBar.HORIZONTAL);
        setDefaultButtons(e -> {
            // The selected row is read before editing is stopped; -1 means no selection.
            int n = table.getSelectedRow();
            // Commits any cell being edited, so the model holds the final value before rows are
            // added, changed or removed.
            table.getDefaultEditor(table.getColumnClass(0)).stopCellEditing();
            switch (BGDialogToolBar.ButtonData.of(e.getActionCommand())) {
                case NEW_ITEM: {
                    ParamBankData paramBankData = new ParamBankData();
                    BankEditorDialog bankEditorDialog = new BankEditorDialog("Реквизиты банка", paramBankData);
                    bankEditorDialog.open();
                    // A cancelled dialog leaves the new object out of the model.
                    if (bankEditorDialog.isDoApply()) {
                        tableModel.addRow(paramBankData);
                    }
                    break;
                }
                case EDIT_ITEM: {
                    // Edits the selected object in place, so the table is refreshed whether or not
                    // the dialog was applied; without a selection an error is shown instead.
                    tableModel.optSelectedRow().ifPresentOrElse(data -> {
                        new BankEditorDialog("Реквизиты банка", data).open();
                        tableModel.fireTableDataChanged();
                    }, () -> ClientUtils.showErrorMessageDialog("Выберите строку для редактирования"));
                    break;
                }
                case DELETE_ITEM: {
                    if (n > -1) {
                        // Removes the row from the backing list, then reports the removal so the
                        // table's row count matches.
                        tableModel.getRows().remove(n);
                        tableModel.fireTableRowsDeleted(n, n);
                        table.repaint();
                    }
                    break;
                }
                case DELETE_ALL_ITEM: {
                    if(ClientUtils.confirmDelete("все записи")) {
                        tableModel.deleteRows();
                    }
                    break;
                }
                default:
                    ClientUtils.showErrorMessageDialog("ОШИБКА: " + e.getActionCommand() + "???");
                    break;
            }
            // Old and new values differ, so the event is delivered; equal non-null values would be
            // dropped by the property change support.
            firePropertyChange("updateData", "0", "1");
        }, new BGDialogToolBar.ButtonData[]{BGDialogToolBar.ButtonData.NEW_ITEM, BGDialogToolBar.ButtonData.EDIT_ITEM,
                BGDialogToolBar.ButtonData.DELETE_ITEM, BGDialogToolBar.ButtonData.DELETE_ALL_ITEM});
        setFloatable(false);
    }

    /**
     * Edits one ParamBankData: doDialogPanel shows its four fields, and doApply writes them back.
     */
    class BankEditorDialog extends BGEditorDialog<ParamBankData> {

        private BGTextField bankBik = new BGTextField(40);
        private BGTextField bankName = new BGTextField(40);
        private BGTextField bankAccountR = new BGTextField(40);
        private BGTextField bankAccountC = new BGTextField(40);

        public BankEditorDialog(String dialogTitle, ParamBankData data) {
            super(dialogTitle, data);
        }

        @Override
        public void doDialogPanel() {
            addFieldV("БИК банка:", bankBik);
            addFieldV("Название банка:", bankName);
            addFieldV("Расчетный счет:", bankAccountR);
            addFieldV("Корреспондентский счет:", bankAccountC);
            bankBik.setText(data.getBik());
            bankName.setText(data.getName());
            bankAccountR.setText(data.getAccountR());
            bankAccountC.setText(data.getAccountC());
        }

        @Override
        public boolean doApply() throws Exception {
            data.setBik(bankBik.getText());
            data.setName(bankName.getText());
            data.setAccountR(bankAccountR.getText());
            data.setAccountC(bankAccountC.getText());
            // Fields are written before delegating, so the result of BGEditorDialog.doApply
            // decides what the dialog returns.
            return super.doApply();
        }
    }
}
