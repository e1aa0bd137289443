/*
 * Edits a contract's phone parameter as a table of phone and comment rows. doDialogPanel builds
 * the table, its cell editor and toolbar, then fills the model from the value already held in data
 * or, if there is none, from ContractService, and ends with a blank row. doApply commits the open
 * edit and packs each row with a non-blank phone into an EntityAttrPhone. Depending on the entity
 * type, it then either sends that to the server and publishes refresh events, or keeps it in
 * data.value for a contract not yet saved. PhonePopup is a panel of candidate numbers, each built
 * from a configured prefix plus the typed digits, with a selection that wraps around.
 */
package ru.seltevo.bgbilling.kernel.contract.param.client;

import jakarta.xml.ws.Holder;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.Popup;
import javax.swing.PopupFactory;

import org.bushe.swing.event.EventBus;

import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.field.BGTextField;
import ru.seltevo.bgbilling.client.event.UpdateContractEmailEvent;
import ru.seltevo.bgbilling.client.event.UpdateContractTreeEvent;
import ru.seltevo.bgbilling.common.PhoneUtils;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.BGTitleLabel;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrPhone;

public class ContractParamPhoneEditorDialog
    extends BGEditorDialog<ContractParamEditorData> {

    private final static int FONT_SIZE = 14;
    /**
     * Phone format string, handed both to the cell editor and to PhoneUtils.getPhones when the
     * popup builds its candidate labels.
     */
    private String formats = "";
    private ParamPhoneTableModel tableModel;
    /**
     * Length allowance used by getPhone and the cell editor; it stays -1 here, so getPhone cuts
     * any number longer than 11 digits to 11, since max(11, -1) = 11.
     */
    private int customLengthNumber = -1;
    private BGUTable table;
    private ParamPhoneTableCellEditor cellEditor;
    private ParamPhoneToolBar toolBar;

    public ContractParamPhoneEditorDialog(String dialogTitle,
            ContractParamEditorData data, String format) {
        super(dialogTitle, data);
        this.formats = format;
        this.tableModel = new ParamPhoneTableModel();
        this.table = new BGUTable(tableModel);
        // The toolbar works on the same table and model, so its row actions change exactly the
        // rows doApply later reads.
        this.toolBar = new ParamPhoneToolBar(table, tableModel);
    }

    @Override
    public void doDialogPanel() {
        // Created here rather than in the constructor; doApply calls stopCellEditing on it, so
        // doDialogPanel must run first.
        cellEditor = new ParamPhoneTableCellEditor(table,
                FONT_SIZE, customLengthNumber, formats);
        // Registered for column 0's class, so every column of that class shares this editor.
        table.setDefaultEditor(table.getColumnClass(0), cellEditor);
        table.setRowHeight(22);
        table.setFont(new Font(Font.DIALOG, Font.PLAIN, FONT_SIZE));
        table.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
        panel.add(new BGTitleLabel(data.parameterTitle),
                new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1,
                        1, 0, GridBagConstraints.WEST,
                        GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
        panel.add(toolBar,
                new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1,
                        0, 1, GridBagConstraints.WEST,
                        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        panel.add(BGSwingUtilites.wrapScrollPane(table, 700, 300),
                new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1,
                        1, 1, GridBagConstraints.CENTER,
                        GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
        // Clears rows left from any earlier build so loaded contacts are not appended twice.
        tableModel.deleteRows();
        tryCall(() -> {
            EntityAttrPhone attrPhone;
            // A value already present, such as one kept by doApply for a new contract parameter,
            // is shown instead of asking the server.
            if (data.value != null)
                attrPhone = (EntityAttrPhone) data.getValue();
            else
                attrPhone = (data.clientContext
                        .getWebService(ContractService.class, 0)).contractParameterGet(data.contractId, data.parameterId);
            // A null result means there are no contacts yet; only the blank row is added then.
            if (attrPhone != null) {
                attrPhone.getContactList()
                        .forEach(a -> tableModel.addRow(new ParamPhoneData().setPhone(a.getPhone()).setComment(a.getComment())));
            }
            // Appended after the loaded contacts, also when there were none, so the table ends
            // with a free row to type a new number into.
            tableModel.addRow(new ParamPhoneData());
        });
    }

    @Override
    public boolean doApply() throws Exception {
        // Commits the value still in the editor; otherwise a number being typed when Apply is
        // pressed would be missing from the rows read below.
        cellEditor.stopCellEditing();
        EntityAttrPhone attrPhone;
        attrPhone = new EntityAttrPhone(data.contractId, data.parameterId);
        // Rows without a phone, such as the trailing blank row, are not sent.
        tableModel.getRows().forEach(a -> {
            if (a.getPhone() != null && !a.getPhone().trim().isEmpty())
                attrPhone.addContact(a.getPhone(), a.getComment());
        });
        // Entity types other than these two save nothing, yet doApply still returns true.
        switch (data.entityType){
            case CONTRACT_PARAMETER:
                (data.clientContext
                        .getWebService(ContractService.class, 0)).contractParameterPhoneUpdate(data.contractId, attrPhone);
                // Events for the contract tree and for this contract and parameter are published
                // only after the server update, so listeners reload saved data.
                EventBus.publish(new UpdateContractTreeEvent(0, data.contractId));
                EventBus.publish(new UpdateContractEmailEvent(data.contractId, data.parameterId));
                break;
            case NEW_CONTRACT_PARAMETER:
                // An empty contact list is stored as null, so the new contract carries no value
                // for this parameter rather than an empty one.
                data.value = (attrPhone.getContactList() == null || attrPhone.getContactList().isEmpty()) ? null : attrPhone;
                break;
        }
        return true;
    }

    /**
     * Candidate list shown under a phone field: one label per prefix, each showing that prefix
     * joined to the digits typed so far.
     */
    class PhonePopup extends JPanel {

        /**
         * Index of the highlighted label; -1 means none, and select then does nothing.
         */
        private int index = -1;
        private Popup popup;
        /**
         * Split from the comma-separated prefixs string; prefix[i] belongs to labels.get(i).
         */
        private String[] prefix = null;
        private List<JLabel> labels = new ArrayList<>();
        private BGTextField phoneField;
        private Color color = new Color(240, 240, 240);
        private Color selectedColor = new Color(200, 200, 255);

        PhonePopup(BGTextField phoneField, String prefixs) {
            super(new GridBagLayout());
            this.setBackground(color);
            this.phoneField = phoneField;
            int gridy = 0;
            int height = 0;
            if (prefixs != null) {
                prefix = prefixs.split(",");
                for (String p : prefix) {
                    JLabel label = new JLabel(p);
                    label.setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 5));
                    label.setOpaque(true);
                    label.setBackground(color);
                    labels.add(label);
                    this.add(labels.get(gridy), new GridBagConstraints(0, gridy++, 1, 1, 1, 0,
                            GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
                    height += label.getPreferredSize().height;
                }
            }
            // Width follows the field's current size, so the field should already be laid out;
            // height is the sum of the label heights, 0 when prefixs is null.
            this.setPreferredSize(new Dimension(phoneField.getSize().width, height));
        }

        /**
         * Created once and reused; the screen position just under the field is fixed at the first
         * call, and getLocationOnScreen requires the field to be showing.
         */
        Popup getPopup() {
            if (popup == null) {
                Point p = phoneField.getLocationOnScreen();
                PopupFactory popupFactory = PopupFactory.getSharedInstance();
                popup = popupFactory.getPopup(phoneField, this, p.x, p.y + phoneField.getSize().height);
            }
            return popup;
        }

        void update(String text) {
            // Holder serves as a counter the lambda can change, pairing each label with its prefix
            // by position.
            Holder<Integer> i = new Holder<>(0);
            labels.forEach(e -> {
                e.setText(getPhone(prefix[i.value], text));
                i.value++;
            });
        }

        /**
         * Relies on getPopup having been called before, since popup is hidden here.
         */
        void select() {
            if (index > -1) {
                phoneField.setText(labels.get(index).getText());
                popup.hide();
            }
        }

        private String getPhone(String prefix, String value) {
            // Example: prefix "8" and text "(912) 345-67-89" give "89123456789", 11 digits, left
            // uncut; a 13-digit result is cut to 11 when customLengthNumber is -1, stays 13 when
            // it is 13, and nothing longer than 14 is kept.
            String phoneText = prefix +
                    value
                            .replaceAll("[^\\d]", "");
            if (phoneText.length() > 11 && phoneText.length() > customLengthNumber)
                phoneText = phoneText.substring(0, Math.max(11, customLengthNumber));
            if (phoneText.length() > 14)
                phoneText = phoneText.substring(0, 14);
            // The digits are formatted for display by PhoneUtils.getPhones with the dialog's
            // formats.
            return PhoneUtils.getPhones(new EntityAttrPhone(0, 0, phoneText, ""), formats);
        }

        /**
         * Moves the highlight and wraps at both ends: from -1, step -1 goes to the last label and
         * step 1 to the first, and stepping past the last returns to 0. A jump beyond either end
         * lands on the opposite end rather than wrapping by remainder.
         */
        void selectedMove(int step) {
            index += step;
            if (index < 0)
                index = labels.size() - 1;
            else if (index > labels.size() - 1)
                index = 0;
            // All labels are reset first so exactly one stays highlighted.
            labels.forEach(e -> e.setBackground(color));
            labels.get(index).setBackground(selectedColor);
        }
    }
}
