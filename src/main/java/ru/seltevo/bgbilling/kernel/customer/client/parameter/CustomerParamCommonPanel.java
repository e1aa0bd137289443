/*
 * Base panel for the payer parameter forms. Subclasses call addField, addArea and addContact in
 * their constructors. Each call records the component in a list and appends a label-and-component
 * row to a two-column grid. setData then refreshes every recorded component, and contact rows read
 * the payer JSON from the shared CustomerParamPanel context. Contact rows show a read-only summary
 * and open a type-specific editor, whose apply step sends the edited list back through that parent
 * panel.
 */
package ru.seltevo.bgbilling.kernel.customer.client.parameter;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractParameterService;
import ru.seltevo.bgbilling.kernel.contract.param.client.ParamEmailData;
import ru.seltevo.bgbilling.kernel.contract.param.client.ParamEmailTableModel;
import ru.seltevo.bgbilling.kernel.contract.param.client.ParamEmailToolBar;
import ru.seltevo.bgbilling.kernel.customer.common.bean.CustomerContactType;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.BGTitleLabel;

/**
 * Общая часть панелей параметров плательщика: строки "подпись - поле", текстовые поля параметров и
 * поля контактов (телефоны, e-mail), обновляемые в setData.
 */
public class CustomerParamCommonPanel extends JPanel {

    /**
     * Shared by every row and editor; it supplies the context holding the payer data and the
     * service calls.
     */
    protected final CustomerParamPanel customerParamPanel;
    /**
     * Kept so that setData and subclasses can reach every text field, as fillByInn in the legal
     * entity panel does.
     */
    protected final List<CustomerParamTextField> fields = new ArrayList<>();
    protected final List<CustomerParamTextArea> areas = new ArrayList<>();
    final List<CustomerContactField> contacts = new ArrayList<>();

    public CustomerParamCommonPanel(CustomerParamPanel customerParamPanel) {
        super(new GridBagLayout());
        this.customerParamPanel = customerParamPanel;
    }

    protected void addRow(String label, Component component) {
        // Column 0 holds the label at its natural width. Column 1 gets all extra width (weightx
        // 1.0) and stretches horizontally, and each call adds its pair as the next row.
        add(new JLabel(label), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
        add(component, new GridBagConstraints(1, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 5), 0, 0));
    }

    protected void addField(CustomerParamTextField field) {
        fields.add(field);
        addRow(field.getTitle() + ":", field);
    }

    protected void addArea(CustomerParamTextArea area) {
        areas.add(area);
        // Only the scroll pane wrapper, sized 300 by 50, goes into the grid. The list keeps the
        // bare area, so setData and getText act on the area itself.
        addRow(area.getTitle() + ":", BGSwingUtilites.wrapScrollPane(area, 300, 50));
    }

    protected void addContact(CustomerContactType contactType, String title) {
        CustomerContactField field = new CustomerContactField(contactType, title, customerParamPanel);
        contacts.add(field);
        addRow(title + ":", field);
    }

    /**
     * Refresh order is fields, then areas, then contacts. Contacts read the payer from the parent
     * panel's context at call time, so the context must hold the current payer first.
     */
    public void setData() {
        fields.forEach(CustomerParamTextField::setData);
        areas.forEach(CustomerParamTextArea::setData);
        contacts.forEach(CustomerContactField::setData);
    }

    /**
     * Контакты одного вида одной строкой; кнопка открывает редактор списка.
     */
    public static class CustomerContactField extends JPanel {
        private final CustomerContactType contactType;
        private final String title;
        private final CustomerParamPanel customerParamPanel;
        private final JTextField textField = new JTextField();
        /**
         * The contact array from the last setData; edit hands it to the editor, so it reflects the
         * payer only as of that refresh.
         */
        private JSONArray data = new JSONArray();

        public CustomerContactField(CustomerContactType contactType, String title, CustomerParamPanel customerParamPanel) {
            super(new GridBagLayout());
            this.contactType = contactType;
            this.title = title;
            this.customerParamPanel = customerParamPanel;

            textField.setEditable(false);
            JButton editButton = new JButton("...");
            editButton.setMargin(new Insets(0, 3, 0, 3));
            editButton.addActionListener(e -> edit());

            add(textField, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
            add(editButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 3, 0, 0), 0, 0));
        }

        public void setData() {
            // Reads the value at contactType.key with optQuery. A missing path or anything other
            // than a JSON array becomes an empty array.
            Object object = customerParamPanel.getContext().getCustomer().optQuery(contactType.key);
            data = object instanceof JSONArray array ? array : new JSONArray();
            // Skips items that are not objects or have an empty value, and appends a non-empty
            // name in brackets. For example, [{value:"123",name:"office"},{value:""}] shows "123
            // (office)".
            textField.setText(IntStream.range(0, data.length())
                .mapToObj(data::optJSONObject)
                .filter(item -> item != null && !item.optString("value").isEmpty())
                .map(item -> item.optString("value") + (item.optString("name").isEmpty() ? "" : " (" + item.optString("name") + ")"))
                .collect(Collectors.joining(", ")));
        }

        private void edit() {
            CustomerParamEditorData editorData = new CustomerParamEditorData(customerParamPanel, contactType, title, data);
            switch (contactType) {
                case PHONE -> {
                    // The phone editor also needs the phone formats from the contract parameter
                    // service, with an empty string as the tryReturn fallback.
                    String formats = customerParamPanel.tryReturn(() -> customerParamPanel.getPort(ContractParameterService.class, 0).paramPhoneFormats(), "");
                    new CustomerParamPhoneEditorDialog("Редактор телефонов", editorData, formats).open();
                }
                case EMAIL -> new EmailEditorDialog(editorData).open();
            }
        }
    }

    /**
     * Редактор адресов e-mail плательщика.
     */
    static class EmailEditorDialog extends BGEditorDialog<CustomerParamEditorData> {
        private final ParamEmailTableModel emailModel = new ParamEmailTableModel();
        private final BGUTable emailTable = new BGUTable(emailModel);

        EmailEditorDialog(CustomerParamEditorData data) {
            super("Редактор e-mail", data);
        }

        @Override
        public void doDialogPanel() {
            panel.add(new BGTitleLabel(data.parameterTitle), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
            panel.add(new ParamEmailToolBar(emailTable, emailModel), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            panel.add(BGSwingUtilites.wrapScrollPane(emailTable, 600, 250), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
            emailTable.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);

            // Clears before loading so the table holds only the contacts passed in the editor
            // data.
            emailModel.deleteRows();
            data.getData().forEach(item -> emailModel.addRow(ParamEmailData.from((JSONObject) item)));
        }

        @Override
        public boolean doApply() throws Exception {
            // A cell still in edit is committed first; otherwise the last typed address would be
            // missing from getRows.
            if (emailTable.isEditing()) {
                emailTable.getCellEditor().stopCellEditing();
            }
            JSONArray emails = new JSONArray();
            // Rows with a null or blank address are dropped, so clearing a row's address leaves
            // that contact out of the list sent for this contact type.
            emailModel.getRows().stream().filter(row -> row.getEmail() != null && !row.getEmail().isBlank()).forEach(row -> emails.put(row.toJson()));
            data.customerParamPanel.updateCustomerContact(data.contactType, emails);
            return true;
        }
    }
}
