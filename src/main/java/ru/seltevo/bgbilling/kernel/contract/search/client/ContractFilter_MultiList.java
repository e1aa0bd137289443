/*
 * Variant of the list filter for multi-list parameters. The constructor swaps the request action,
 * the type code and the filter class, and setParamValues loads allowed values from
 * contractParameterMultiListItems. Layout, doFilter, getFilter and putParams are inherited
 * unchanged.
 */
package ru.seltevo.bgbilling.kernel.contract.search.client;

import seltevo.billing.module.common.ComboBoxItem;

import java.util.List;

import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.common.model.BGUListItem;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractParameterService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.IdTitle;

public class ContractFilter_MultiList
    extends ContractFilter_List
{
    public ContractFilter_MultiList()
    {
        super();
        actionParamsInfo = "MultiListParamsInfo";
        parameterType = "c11";
        // Set to false so the inherited getFilter builds a FilterEntityAttrMultiList.
        flagList = false;
    }

    @Override
    protected void setParamValues()
    {
        // Same flow as the parent: with no selection the values list is left unchanged, and an
        // unparsable id becomes -1.
        ComboBoxItem pidItem = (ComboBoxItem) paramsCombo.getSelectedItem();

        if (pidItem != null)
        {
            tryCall(() -> {
                List<IdTitle> values = ClientContext.getKernelContext().getWebService(ContractParameterService.class).contractParameterMultiListItems(Utils.parseInt((String) pidItem.getObject(), -1));
                valuesPanel.getList().setData(values.stream().map(a -> new BGUListItem(a)).toList());
            });
        }
    }
}
