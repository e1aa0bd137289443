/*
 * Swing panel that matches a text value, typed into the field titled as a mask, against contract
 * parameters chosen in the inherited list. The constructor's type argument goes into the inherited
 * type field, and both setParametersList and doFilter pass that code on, so one class serves
 * whatever parameter type it is given. The search button runs doFilter, and the reset button
 * clears the field.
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
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrText;

/**
 * Фильтр по параметру-строке договора.
 */
public class ContractFilter_Text
    extends ContractFilter_Default
{
    private JTextField value_TF = new JTextField();
    private JButton resetButton = new JButton("X");
    private JButton okButton = new JButton(">>>");

    public ContractFilter_Text(String type)
    {
        super();

        // Stored before jbInit and the listeners are set up; doFilter and setParametersList read
        // it later.
        this.type = type;

        jbInit();

        okButton.addActionListener(e -> doFilter(true));
        resetButton.addActionListener(e -> resetAction());
        ClientUtils.addEnterDoClickDelegate(value_TF, okButton);
    }

    private void jbInit()
    {
        paramsList.setBorder(new BGTitleBorder(" Параметры "));

        value_TF.setHorizontalAlignment(JTextField.CENTER);
        value_TF.setMinimumSize(new Dimension(100, 24));
        value_TF.setPreferredSize(new Dimension(100, 24));

        JPanel topPanel = new JPanel(new GridBagLayout());
        topPanel.setBorder(new BGTitleBorder(" Маска "));

        // Only the field gets weightx 1.0. The two buttons keep their natural size at the right
        // end (fill NONE, anchored east).
        topPanel.add(value_TF, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
        topPanel.add(resetButton, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
        topPanel.add(okButton, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));

        this.setLayout(new GridBagLayout());
        this.add(topPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        this.add(paramsList, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    }

    @Override
    public void resetAction()
    {
        value_TF.setText("");
    }

    @Override
    public void doFilter(boolean new_page)
    {
        Map<String, Object> params = new HashMap<>();
        // Sent untrimmed under the key "parameter"; getFilter trims it instead.
        params.put("parameter", value_TF.getText());
        params.put("parameters", paramsList.getListValues());

        openPanel.doFilter(params, type, new_page);
    }

    @Override
    public FilterEntityAttr getFilter()
    {
        String text = value_TF.getText().trim();
        // Uses the picked parameter ids, or every id in the list when none are picked. For
        // example, nothing picked over items 4 and 6 gives {4, 6}.
        List<Integer> list = Optional.ofNullable(paramsList.getListIds())
            .filter(a -> !a.isEmpty())
            .orElse(Utils.toIdList(paramsList.getList().getData()));

        // Null when no ids exist or the trimmed text is blank; otherwise a FilterEntityAttrText
        // over the ids as a set.
        return (!list.isEmpty() && !Utils.isBlankString(text)) ? new FilterEntityAttrText(new HashSet<>(list), text) : null;
    }

    @Override
    public void setParametersList(Element element)
    {
        setParameters(element, String.valueOf(type), true, false);
    }
}
