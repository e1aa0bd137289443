/*
 * Multi-line text area bound to one customer field key. setData loads its value from the context
 * customer JSON and keeps it as the baseline. Losing focus with changed text checks it against an
 * optional regular expression, saves it through the panel and moves the baseline. A right-click
 * menu copies the text or opens the field's change history.
 */
package ru.seltevo.bgbilling.kernel.customer.client.parameter;

import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Optional;

import javax.swing.JPopupMenu;
import javax.swing.JTextArea;

import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.customer.common.bean.Customer;
import ru.seltevo.common.client.BGSwingUtilites;

public class CustomerParamTextArea extends JTextArea {
    private String title = "";
    /**
     * Last loaded or sent value; focus loss compares against it so unchanged text makes no server
     * call.
     */
    private String oldValue = "";
    private String fieldKey = null;
    private CustomerParamPanel customerParamPanel = null;

    public CustomerParamTextArea(Customer.Keys customeKey, int row, int column, String regexp, CustomerParamPanel customerParamPanel) {
        // Takes the title and JSON key from the Customer.Keys constant.
        this(customeKey.description(), row, column, customeKey.key(), regexp, customerParamPanel);
    }

    public CustomerParamTextArea(String title, int row, int column, String fieldKey, String regexp, CustomerParamPanel customerParamPanel) {
        super(row, column);
        this.title = title;
        this.fieldKey = fieldKey;
        this.customerParamPanel = customerParamPanel;

        // Wraps long values at word boundaries within the given columns.
        setLineWrap(true);
        setWrapStyleWord(true);
        setMargin(new Insets(3, 3, 3, 3));

        BGSwingUtilites.handleRMouseClicked(this, e -> {
            JPopupMenu popupMenu = new JPopupMenu();
            // Copies an empty string when the text is null.
            popupMenu.add("Копировать значение в буфер обмена").addActionListener(action -> BGSwingUtilites.clipboardCopy(Optional.ofNullable(getText()).orElse("")));
            popupMenu.add("История изменения параметра").addActionListener(action -> new CustomerParamHistoryDialog(title, fieldKey, customerParamPanel));

            popupMenu.show(this, e.getX(), e.getY());
        });

        addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {}

            @Override
            public void focusLost(FocusEvent e) {
                String text = getText();

                // Nothing is saved until a customer exists, or while the text equals the baseline.
                if (customerParamPanel.getContext().getCustomerId() > 0 && !oldValue.equals(text)) {
                    // String.matches tests the whole text, so a pattern like "\\d+" rejects "12a";
                    // a null pattern disables the check. On rejection the baseline stays, so the
                    // same text is reported again on the next focus loss.
                    if (regexp != null && !text.matches(regexp)) {
                        ClientUtils.showErrorMessageDialog("Введенное значение не соответствует шаблону - " + regexp);
                        return;
                    }

                    customerParamPanel.updateCustomerValue(fieldKey, text);
                    // The sent text becomes the baseline, so leaving the field again without edits
                    // sends nothing.
                    oldValue = text;
                }
            }
        });
    }

    public void setData() {
        // optQuery looks the key up as a JSON pointer and yields null when nothing is at that
        // path, which shows as an empty field; a number such as 5 is shown as "5".
        Object object = customerParamPanel.getContext().getCustomer().optQuery(fieldKey);
        oldValue = object == null ? "" : String.valueOf(object);
        setText(oldValue);
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public String getTitle() {
        return title;
    }
}
