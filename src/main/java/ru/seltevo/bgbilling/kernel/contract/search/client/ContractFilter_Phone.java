/*
 * Swing panel that searches contracts by phone number: a number field with reset and search
 * buttons sits above the inherited parameter list. The search button runs doFilter, which sends
 * the digits of the number and the list's values to openPanel under the code "c10".
 * setParametersList fills the list using that same code. getFilter returns a FilterEntityAttrPhone
 * for the picked parameters, or null when there is nothing to search.
 */
package ru.seltevo.bgbilling.kernel.contract.search.client;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrPhone;

public class ContractFilter_Phone
    extends ContractFilter_Default
{
    private JTextField phone_TF = new JTextField();
    private JButton resetButton = new JButton("X");
    private JButton okButton = new JButton(">>>");

    public ContractFilter_Phone()
    {
        super();
        jbInit();

        okButton.addActionListener(e -> doFilter(true));
        resetButton.addActionListener(e -> resetAction());
        ClientUtils.addEnterDoClickDelegate(phone_TF, okButton);
    }

    /**
     * Row 0 holds the field, which takes the spare width, and the buttons at their natural size;
     * row 1 is the parameter list, which takes the spare height.
     */
    private void jbInit()
    {
        paramsList.setBorder(new BGTitleBorder(" Параметры "));

        phone_TF.setHorizontalAlignment(JTextField.CENTER);
        phone_TF.setMinimumSize(new Dimension(100, 24));
        phone_TF.setPreferredSize(new Dimension(100, 24));

        JPanel okCancelPanel = new JPanel(new GridBagLayout());
        okCancelPanel.add(resetButton, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        okCancelPanel.add(okButton, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));

        JPanel topPanel = new JPanel(new GridBagLayout());
        topPanel.setBorder(new BGTitleBorder(" Номер телефона "));

        topPanel.add(phone_TF, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
        topPanel.add(okCancelPanel, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));

        this.setLayout(new GridBagLayout());
        this.add(topPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        this.add(paramsList, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    }

    @Override
    public void doFilter(boolean newPage)
    {
        Map<String, Object> params = new HashMap<>();
        // Every run of non-digits is removed, so "+7 (912) 345-67-89" is sent as "79123456789" and
        // input with no digits is sent as an empty string.
        params.put("phone", phone_TF.getText().replaceAll("[^\\d]+", ""));
        params.put("parameters", paramsList.getListValues());

        openPanel.doFilter(params, "c10", newPage);
    }

    @Override
    public FilterEntityAttr getFilter()
    {
        // Unlike in doFilter, the text here is only trimmed, so separators and a leading plus stay
        // in the filter value.
        String values = phone_TF.getText().trim();
        // Uses the picked parameter ids, or all ids in the list when none are picked.
        List<Integer> list = Optional.ofNullable(paramsList.getListIds())
            .filter(a -> !a.isEmpty())
            .orElse(Utils.toIdList(paramsList.getList().getData()));

        // Null when the list has no ids or the trimmed text is blank.
        return (!list.isEmpty() && !Utils.isBlankString(values)) ? new FilterEntityAttrPhone(new HashSet<>(list), values) : null;
    }

    @Override
    public void resetAction()
    {
        phone_TF.setText("");
    }

    @Override
    public void setParametersList(Element element)
    {
        setParameters(element, "c10", true, false);
    }
}
