/*
 * Swing panel that searches contracts by e-mail address: a text field with reset and search
 * buttons sits above the inherited parameter list. The search button runs doFilter, which sends
 * the raw field text and the list's values to the inherited openPanel under the code "c9".
 * setParametersList fills the list using that same code. getFilter turns the same inputs into a
 * typed FilterEntityAttrEmail instead of a map, and returns null when there is nothing to search.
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
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrEmail;

public class ContractFilter_Email
    extends ContractFilter_Default
{
    private JTextField email_TF = new JTextField();
    private JButton resetButton = new JButton("X");
    private JButton okButton = new JButton(">>>");

    public ContractFilter_Email()
    {
        super();
        jbInit();

        okButton.addActionListener(e -> doFilter(true));
        resetButton.addActionListener(e -> resetAction());

        ClientUtils.addEnterDoClickDelegate(email_TF, okButton);
    }

    /**
     * Row 0 holds the field, which gets all spare width (weightx 1.0), and the two buttons at
     * their natural size; row 1 is the parameter list, which gets all spare height (weighty 1.0).
     */
    private void jbInit()
    {
        paramsList.setBorder(new BGTitleBorder("Параметры"));

        email_TF.setHorizontalAlignment(JTextField.CENTER);
        email_TF.setMinimumSize(new Dimension(100, 24));
        email_TF.setPreferredSize(new Dimension(100, 24));

        JPanel okCancelPanel = new JPanel(new GridBagLayout());
        okCancelPanel.add(resetButton, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        okCancelPanel.add(okButton, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));

        JPanel topPanel = new JPanel(new GridBagLayout());
        topPanel.setBorder(new BGTitleBorder("E-mail"));

        topPanel.add(email_TF, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
        topPanel.add(okCancelPanel, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));

        this.setLayout(new GridBagLayout());
        this.add(topPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        this.add(paramsList, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    }

    @Override
    public void doFilter(boolean new_page)
    {
        Map<String, Object> params = new HashMap<>();
        // The text is sent exactly as typed, untrimmed, while getFilter trims it.
        params.put("mail", email_TF.getText());
        params.put("parameters", paramsList.getListValues());

        openPanel.doFilter(params, "c9", new_page);
    }

    @Override
    public FilterEntityAttr getFilter()
    {
        String values = email_TF.getText().trim();
        // Uses the ids picked in the list, or every id in the list when none are picked (null or
        // empty). For example, nothing picked over items 7 and 9 gives {7, 9}. orElse evaluates
        // its argument eagerly, so the full id list is built on every call.
        List<Integer> list = Optional.ofNullable(paramsList.getListIds())
            .filter(a -> !a.isEmpty())
            .orElse(Utils.toIdList(paramsList.getList().getData()));

        // Null means no filter: it is returned when the list holds no ids at all or the trimmed
        // text is blank. Duplicate ids collapse in the HashSet.
        return (!list.isEmpty() && !Utils.isBlankString(values)) ? new FilterEntityAttrEmail(new HashSet<>(list), values) : null;
    }


    @Override
    public void resetAction()
    {
        email_TF.setText("");
    }

    @Override
    public void setParametersList(Element el)
    {
        setParameters(el, "c9", true, false);
    }
}
