/*
 * Dialog that asks for an INN or OGRN of 10 or 13 digits and fetches customer data for it through
 * CustomerParameterProviderService. A document filter keeps the input field to digits. When the
 * service offers more than one search implementation, they are listed and the first is
 * preselected. On apply the selected title is sent with the input, and the returned JSON opens a
 * CompanyDataResultDialog together with filledContractParameters.
 */
package ru.seltevo.bgbilling.kernel.customer.client.parameter;

import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

import org.json.JSONObject;

import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGToolTip;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.common.model.BGUListItem;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.CustomerParameterProviderService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.list.BGUList;

public final class FillParametersByINNDialog extends BGEditorDialog<JSONObject> {

    private final JTextField inputField = new JTextField(40);
    private final CustomerParameterProviderService parametersSearchService;
    private final BGUList<BGUListItem> searchImplList = new BGUList<>();

    /**
     * Not read here; handed on unchanged to the result dialog.
     */
    private final JSONObject filledContractParameters;

    public FillParametersByINNDialog(ClientContext ctx, String innOrOgrn, JSONObject filledContractParameters) {
        // The dialog edits no data object of its own, so null is passed.
        super("Заполнение параметров", null, ctx);

        parametersSearchService = ctx.getPort(CustomerParameterProviderService.class, 0);
        this.filledContractParameters = filledContractParameters;

        ((AbstractDocument) inputField.getDocument()).setDocumentFilter(new DigitDocumentFilter());
        // Set after the filter is installed, so the text goes through the filter's replace: a
        // value like "123-45" fails the digit test and leaves the field empty.
        inputField.setText(Utils.maskNull(innOrOgrn));
    }

    @Override
    public void doDialogPanel() {
        addFieldV("ИНН или ОГРН:", inputField);
        addFieldV("Источник данных:", new JScrollPane(searchImplList));

        tryCall(() -> {
            List<String> searchImplementation = parametersSearchService.getParametersSearchImplementation();
            // With one implementation or none the list stays empty, no item is selected, and the
            // search gets null as its source.
            if (searchImplementation.size() > 1) {
                searchImplList.setData(searchImplementation.stream().map(searchTitle -> new BGUListItem(0, searchTitle)).toList());
                searchImplList.setSelectedIndex(0);
            }
        });
    }

    @Override
    public boolean doApply() throws Exception {
        String input = inputField.getText();

        if (Utils.notBlankString(input)) {
            // The filter limits each insertion, not the total, so typing digit by digit can exceed
            // 13 characters; a 14-digit or 11-digit entry is rejected here.
            if (input.length() != 10 && input.length() != 13) {
                BGToolTip.showErrorMessage(inputField, "Не верно указаны ИНН или ОГРН!");
                return false;
            }

            return tryCallBoolean(() -> {
                // The selected item's title names the implementation to use.
                String selected = searchImplList.getSelectedValue() != null ? searchImplList.getSelectedValue().getGuiTitle() : null;
                // The service replies with a JSON string, parsed here before the results are
                // shown.
                JSONObject data = new JSONObject(parametersSearchService.searchParameters(input, selected));
                new CompanyDataResultDialog(clientContext, data, filledContractParameters).open();
            });
        } else {
            BGToolTip.showErrorMessage(inputField, "Укажите ИНН или ОГРН!");
            return false;
        }
    }

    /**
     * Rejects each insertion as a whole unless it is all digits and at most 13 characters long:
     * pasting "12 34" inserts nothing, while "1234" is accepted.
     */
    private final class DigitDocumentFilter extends DocumentFilter {
        @Override
        public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr) throws BadLocationException {
            // A null insert is ignored.
            if (string == null) return;

            if (string.matches("\\d+") && string.length() <= 13)
                super.insertString(fb, offset, string, attr);
        }

        @Override
        public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
            // Empty replacement text is allowed by "\\d*", so deleting the selection through
            // replace still works.
            if (text == null) return;

            if (text.matches("\\d*") && text.length() <= 13)
                super.replace(fb, offset, length, text, attrs);
        }
    }
}
