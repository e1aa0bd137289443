/*
 * Swing panel that filters contracts by a list-type parameter: a combo of parameters sits above a
 * list of the chosen parameter's allowed values, fetched from ContractParameterService. Choosing a
 * parameter in the combo calls setParamValues, which reloads the values list. setParametersList
 * fills the combo, either from a given XML element or from an "admin" module request, and then
 * loads values for the new selection. The selection is then read in one of three forms: a map sent
 * to openPanel by doFilter, a FilterEntityAttr from getFilter, or keys merged into a caller's map
 * by putParams.
 */
package ru.seltevo.bgbilling.kernel.contract.search.client;

import seltevo.billing.module.common.ComboBoxItem;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.common.BGControlPanelListSelect;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.common.model.BGUListItem;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractParameterService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrList;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrMultiList;

public class ContractFilter_List
    extends ContractFilter_Default
{
    private JPanel topPanel = new JPanel();

    protected BGControlPanelListSelect valuesPanel = new BGControlPanelListSelect();

    /**
     * Subclasses overwrite these three after super() returns. This works because jbInit never
     * reads them; only later calls do.
     */
    protected String actionParamsInfo = "ListParamsInfo";
    protected String parameterType = "c4";
    protected boolean flagList = true;

    /**
     * When true, no OK button is built, so nothing inside the panel itself calls doFilter.
     */
    private boolean filter;

    public ContractFilter_List()
    {
        this(false);
    }

    public ContractFilter_List(boolean filter)
    {
        this.filter = filter;

        jbInit();
    }

    private void jbInit()
    {
        // Dispatches to a subclass's setParamValues override when there is one, so changing the
        // combo reloads values from that subclass's service.
        paramsCombo.addActionListener(e -> setParamValues());

        valuesPanel.setBorder(new BGTitleBorder(" Значения "));

        topPanel.setLayout(new GridBagLayout());
        topPanel.setBorder(new BGTitleBorder(" Параметр "));

        topPanel.add(paramsCombo, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 1, 1));
        if(!filter)
        {
            JButton okButton = new JButton(">>>");
            okButton.addActionListener(e -> doFilter(true));

            JPanel okCancelPanel = new JPanel(new GridBagLayout());
            // A strut in column 0 with weightx 1.0 takes the spare width, which pushes the button
            // in column 2 to the right edge.
            okCancelPanel.add(Box.createHorizontalStrut(1), new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
            okCancelPanel.add(okButton, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));

            topPanel.add(okCancelPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 0), 0, 0));
        }

        this.setLayout(new GridBagLayout());
        this.add(topPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        this.add(valuesPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    }

    protected void setParamValues()
    {
        // The item's object holds the parameter id as a String; an unparsable id becomes -1 before
        // the service call, which runs inside the inherited tryCall. Without a selection the
        // values list is left as it was.
        ComboBoxItem pidItem = (ComboBoxItem) paramsCombo.getSelectedItem();

        if (pidItem != null)
        {
            tryCall(() -> {
                List<IdTitle> values = ClientContext.getKernelContext().getWebService(ContractParameterService.class).contractParameterListItems(Utils.parseInt((String) pidItem.getObject(), -1));
                valuesPanel.getList().setData(values.stream().map(a -> new BGUListItem(a)).toList());
            });
        }
    }

    @Override
    public void setParametersList(Element el)
    {
        // Values are reloaded right after the combo is refilled so that the list matches the new
        // selection.
        setParameters(el, String.valueOf(parameterType), false, true);
        setParamValues();
    }

    public void setParametersList()
    {
        Request req = new Request();
        req.setModule("admin");
        req.setAction(actionParamsInfo);
        Document doc = getDocument(req);
        // The params are parsed from the reply's //params element only when its status check
        // passes.
        if (ClientUtils.checkStatus(doc))
        {
            tryCall(() -> {
                setParameters(XMLUtils.selectElement(doc, "//params"), false, true);
                setParamValues();
            });
        }
    }

    @Override
    public void doFilter(boolean new_page)
    {
        HashMap<String, Object> params = new HashMap<>();
        ComboBoxItem pidItem = (ComboBoxItem) paramsCombo.getSelectedItem();
        String values = valuesPanel.getListValues();

        params.put("pid", pidItem.getObject());
        params.put("values", values);

        openPanel.doFilter(params, parameterType, new_page);
    }

    @Override
    public FilterEntityAttr getFilter()
    {
        ComboBoxItem pidItem = (ComboBoxItem) paramsCombo.getSelectedItem();
        List<Integer> list = valuesPanel.getListIds();

        // A missing parameter or an empty set of picked values means no filter, returned as null.
        if (pidItem == null || list.size() == 0)
        {
            return null;
        }

        // flagList picks the filter class: true (this class) gives FilterEntityAttrList, and false
        // (set by the multi-list subclass) gives FilterEntityAttrMultiList. For example, parameter
        // "12" with ids 3 and 5 picked gives a filter for 12 and {3, 5}.
        if (flagList)
        {
            return new FilterEntityAttrList(Utils.parseInt((String) pidItem.getObject()), new HashSet<>(list));
        }
        return new FilterEntityAttrMultiList(Utils.parseInt((String) pidItem.getObject()), new HashSet<>(list));
    }

    public void putParams(Map<String, Object> params)
    {
        ComboBoxItem pidItem = (ComboBoxItem) paramsCombo.getSelectedItem();
        String values = valuesPanel.getListValues();

        // Both keys are either written or removed together, so a map reused across calls never
        // keeps an id or values from an earlier selection.
        if (pidItem != null && values.length() > 0)
        {
            params.put("listParameter_pid", pidItem.getObject());
            params.put("listParameter_values", values);
        }
        else
        {
            params.remove("listParameter_pid");
            params.remove("listParameter_values");
        }
    }

    /**
     * Public entry point that reloads the values for the current combo selection.
     */
    public void setData()
    {
        setParamValues();
    }
}
