/*
 * Form for a legal-entity payer: name and address areas, registration number fields, director
 * fields and the base contact rows. It adds an editable bank table with its own save button and a
 * button that opens the fill-by-INN/OGRN dialog. setData extends the base refresh with the banks
 * from the payer JSON. Bank saving and the fill dialog both go through the shared
 * CustomerParamPanel.
 */
package ru.seltevo.bgbilling.kernel.customer.client.parameter;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTable;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.kernel.contract.param.client.ParamBankData;
import ru.seltevo.bgbilling.kernel.contract.param.client.ParamBankTableModel;
import ru.seltevo.bgbilling.kernel.contract.param.client.ParamBankToolBar;
import ru.seltevo.bgbilling.kernel.customer.common.bean.Customer;
import ru.seltevo.bgbilling.kernel.customer.common.bean.CustomerContactType;
import ru.seltevo.common.client.BGSwingUtilites;

/**
 * Параметры плательщика - юридического лица: реквизиты, контакты, банки; заполнение по ИНН/ОГРН.
 */
public class CustomerParamUPanel extends CustomerParamCommonPanel {

    private final ParamBankTableModel bankModel = new ParamBankTableModel();
    private final BGUTable bankTable = new BGUTable(bankModel);

    public CustomerParamUPanel(CustomerParamPanel customerParamPanel) {
        super(customerParamPanel);

        addArea(new CustomerParamTextArea(Customer.Keys.NAME, 2, 30, null, customerParamPanel));
        // Each pattern accepts an empty value or the digit counts shown: INN 10 or 12 digits, KPP
        // 9, OGRN 13 or 15. The column count matches the longest form.
        addField(new CustomerParamTextField(Customer.Keys.INN, 12, "(\\d{10}|\\d{12})?", customerParamPanel));
        addField(new CustomerParamTextField(Customer.Keys.KPP, 9, "(\\d{9})?", customerParamPanel));
        addField(new CustomerParamTextField(Customer.Keys.OGRN, 15, "(\\d{13}|\\d{15})?", customerParamPanel));
        addArea(new CustomerParamTextArea(Customer.Keys.U_ADDRESS, 2, 30, null, customerParamPanel));
        addArea(new CustomerParamTextArea(Customer.Keys.P_ADDRESS, 2, 30, null, customerParamPanel));
        addField(new CustomerParamTextField(Customer.Keys.DIRECTOR_NAME, 30, null, customerParamPanel));
        addField(new CustomerParamTextField(Customer.Keys.DIRECTOR_POSITION, 30, null, customerParamPanel));
        addContact(CustomerContactType.PHONE, "Телефоны");
        addContact(CustomerContactType.EMAIL, "E-mail");

        bankTable.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
        JButton saveBanks = new JButton("Сохранить банки");
        saveBanks.addActionListener(e -> saveBanks());
        JPanel bankPanel = new JPanel(new java.awt.GridBagLayout());
        bankPanel.add(new ParamBankToolBar(bankTable, bankModel), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        bankPanel.add(saveBanks, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        bankPanel.add(BGSwingUtilites.wrapScrollPane(bankTable, 400, 80), new GridBagConstraints(0, 1, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        // The bank block takes one row of the form. Inside it the toolbar sits on the left, the
        // save button on the right, and the table spans both columns below.
        addRow("Банки:", bankPanel);

        JButton fillButton = new JButton("Заполнить по ИНН/ОГРН");
        fillButton.addActionListener(e -> fillByInn());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        buttons.add(fillButton);
        // The empty label keeps the fill button in the value column, below the banks.
        addRow("", buttons);
    }

    @Override
    public void setData() {
        // Fields, areas and contacts refresh first; the bank table is then rebuilt from
        // /customer/banks.
        super.setData();

        bankModel.deleteRows();
        Object object = customerParamPanel.getContext().getCustomer().optQuery("/customer/banks");
        // A missing or non-array value leaves the table empty. Non-object items are skipped, and
        // missing keys become empty strings through optString.
        if (object instanceof JSONArray banks) {
            for (int i = 0; i < banks.length(); i++) {
                JSONObject bank = banks.optJSONObject(i);
                if (bank != null) {
                    bankModel.addRow(new ParamBankData().setBik(bank.optString("bik")).setName(bank.optString("name"))
                        .setAccountR(bank.optString("accountR")).setAccountC(bank.optString("accountC")));
                }
            }
        }
    }

    private void saveBanks() {
        // Commits an open cell edit so getRows includes the typed value.
        if (bankTable.isEditing()) {
            bankTable.getCellEditor().stopCellEditing();
        }
        JSONArray banks = new JSONArray();
        // Every row of the model goes into the array, with no filtering, and updateCustomerBank
        // receives the whole list.
        bankModel.getRows().forEach(bank -> banks.put(new JSONObject().put("bik", bank.getBik()).put("name", bank.getName())
            .put("accountR", bank.getAccountR()).put("accountC", bank.getAccountC())));
        customerParamPanel.updateCustomerBank(banks);
    }

    private void fillByInn() {
        JSONObject filled = new JSONObject();
        // Text fields contribute the value stored in the payer data, not what is typed in them,
        // while areas contribute their current text. A missing stored value becomes an empty
        // string.
        fields.forEach(field -> filled.put(field.getFieldKey(), customerParamPanel.getContext().getCustomer().optQuery(field.getFieldKey()) != null
            ? String.valueOf(customerParamPanel.getContext().getCustomer().optQuery(field.getFieldKey())) : ""));
        areas.forEach(area -> filled.put(area.getFieldKey(), area.getText()));

        // The INN given to the dialog is the stored value as a string, or an empty string when it
        // is absent.
        Object inn = customerParamPanel.getContext().getCustomer().optQuery(Customer.Keys.INN.key());
        new FillParametersByINNDialog(customerParamPanel.getContext(), inn == null ? "" : String.valueOf(inn), filled).open();
        // setData runs after open returns and reloads the form from the context.
        setData();
    }
}
