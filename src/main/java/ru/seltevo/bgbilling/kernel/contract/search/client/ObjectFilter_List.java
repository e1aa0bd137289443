/*
 * List filter for contract object parameters. It reuses the parent's combo, values list, layout
 * and getFilter, but fills the combo using the code "o4", loads allowed values from
 * ContractObjectService, and filters under the code "o2". Unlike the parent's doFilter, this one
 * sends nothing when no parameter or no value is selected.
 */
package ru.seltevo.bgbilling.kernel.contract.search.client;

import seltevo.billing.module.common.ComboBoxItem;

import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.common.model.BGUListItem;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ListValue;
import ru.seltevo.bgbilling.kernel.contract.object.common.service.ContractObjectService;
import ru.seltevo.common.Utils;

public class ObjectFilter_List
    extends ContractFilter_List
{
    @Override
    public void setParametersList(Element el)
    {
        setParameters(el, "o4", false, true);
        setParamValues();
    }

    @Override
    public void doFilter(boolean new_page)
    {
        HashMap<String, Object> params = new HashMap<>();
        ComboBoxItem pidItem = (ComboBoxItem) paramsCombo.getSelectedItem();
        String values = valuesPanel.getListValues();

        if (pidItem != null && values.length() > 0)
        {
            params.put("pid", pidItem.getObject());
            params.put("values", values);

            // Reached only with a selected parameter and at least one value, so an empty selection
            // starts no search.
            openPanel.doFilter(params, "o2", new_page);
        }
    }

    @Override
    protected void setParamValues()
    {
        ComboBoxItem pidItem = (ComboBoxItem) paramsCombo.getSelectedItem();

        if (pidItem != null)
        {
            tryCall(() -> {
                // An unparsable id becomes -1; each ListValue is wrapped as a BGUListItem for the
                // values list.
                List<ListValue> values = ClientContext.getKernelContext().getWebService(ContractObjectService.class).getValuesForListParameter(Utils.parseInt((String) pidItem.getObject(), -1));
                valuesPanel.getList().setData(values.stream().map(a -> new BGUListItem(a)).toList());
            });
        }
    }
}
