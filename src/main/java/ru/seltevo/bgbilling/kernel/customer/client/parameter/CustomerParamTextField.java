/*
 * Single-line customer field: a JTextField wrapped in a panel, bound to one JSON key of the
 * context customer. setData loads the value and stores it as the baseline. On focus loss a changed
 * value is checked against an optional regular expression and saved through the owning panel.
 * Right-click offers copying the text or opening the field's change history dialog.
 */
package ru.seltevo.bgbilling.kernel.customer.client.parameter;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Optional;

import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;

import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.customer.common.bean.Customer;
import ru.seltevo.common.client.BGSwingUtilites;

public class CustomerParamTextField extends JPanel {
    private String title = "";
    /**
     * Value last loaded or saved; focus loss compares against it to skip calls for unchanged text.
     */
    private String oldValue = "";
    private final String fieldKey;

    private JTextField textField;
    private final CustomerParamPanel customerParamPanel;

    public CustomerParamTextField(Customer.Keys customeKey, int column, String regexp, CustomerParamPanel customerParamPanel) {
        // Title and JSON key come from the Customer.Keys constant.
        this(customeKey.description(), column, customeKey.key(), regexp, customerParamPanel);
    }

    public CustomerParamTextField(String title, int column, String fieldKey, String regexp, CustomerParamPanel customerParamPanel) {
        super(new GridBagLayout());
        this.title = title;
        textField = new JTextField(column);
        this.fieldKey = fieldKey;
        this.customerParamPanel = customerParamPanel;

        // Weight 1.0 with BOTH fill stretches the text field across the wrapper's width.
        add(textField, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        // The menu is attached to the inner text field, which is where clicks land, not to the
        // wrapper.
        BGSwingUtilites.handleRMouseClicked(textField, e -> {
            JPopupMenu popupMenu = new JPopupMenu();
            // A null text is copied as an empty string.
            popupMenu.add("Копировать значение в буфер обмена").addActionListener(action -> BGSwingUtilites.clipboardCopy(Optional.ofNullable(textField.getText()).orElse("")));
            popupMenu.add("История изменения параметра").addActionListener(action -> new CustomerParamHistoryDialog(title, fieldKey, customerParamPanel));

            popupMenu.show(textField, e.getX(), e.getY());
        });

        textField.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {}

            @Override
            public void focusLost(FocusEvent e) {
                // Qualified access reaches the outer instance's field from the anonymous listener.
                String text = CustomerParamTextField.this.textField.getText();

                // Saving needs a customer id above zero and text that differs from the baseline.
                if (customerParamPanel.getContext().getCustomerId() > 0 && !CustomerParamTextField.this.oldValue.equals(text)) {
                    // The whole text must match the pattern, e.g. "\\d{6}" accepts "123456" but
                    // not "12345"; with no pattern anything passes. Rejected text leaves the
                    // baseline as it was.
                    if (regexp != null && !text.matches(regexp)) {
                        ClientUtils.showErrorMessageDialog("Введенное значение не соответствует шаблону - " + regexp);
                        return;
                    }

                    customerParamPanel.updateCustomerValue(fieldKey, text);
                    // The baseline moves to the sent text so the next focus loss without edits
                    // stays quiet.
                    CustomerParamTextField.this.oldValue = text;
                }
            }
        });
    }

    public void setData() {
        // A path with no value gives null, shown as an empty field; other values go through
        // String.valueOf.
        Object object = customerParamPanel.getContext().getCustomer().optQuery(fieldKey);
        oldValue = object == null ? "" : String.valueOf(object);
        textField.setText(oldValue);
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public String getTitle() {
        return title;
    }
}
