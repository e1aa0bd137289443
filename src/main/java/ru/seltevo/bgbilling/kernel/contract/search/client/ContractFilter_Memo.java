/*
 * Swing panel for a free-text search: a text field with clear and search buttons, pinned to the
 * top by vertical glue. The search button passes only the field's text to openPanel's one-argument
 * doFilter, and the new_find flag is ignored. The panel has no parameter list, so
 * setParametersList does nothing.
 */
package ru.seltevo.bgbilling.kernel.contract.search.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.util.ClientUtils;

public class ContractFilter_Memo
    extends ContractFilter_Default
{
    private JTextField valueTF = new JTextField();
    private JButton resetButton = new JButton("Очистить");
    private JButton okButton = new JButton("Найти");

    public ContractFilter_Memo()
    {
        super();
        jbInit();

        // Clearing only empties the field; this class keeps the inherited resetAction.
        resetButton.addActionListener(e -> valueTF.setText(""));
        okButton.addActionListener(e -> doFilter(true));

        ClientUtils.addEnterDoClickDelegate(valueTF, okButton);
    }

    private void jbInit()
    {
        JPanel topPanel = new JPanel(new GridBagLayout());
        topPanel.setBorder(new BGTitleBorder("Строка для поиска"));

        // The field spans both columns of row 0. The two buttons share row 1 at equal weight, so
        // each gets half the width.
        topPanel.add(valueTF, new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
        topPanel.add(resetButton, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 0), 0, 0));
        topPanel.add(okButton, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

        this.setLayout(new GridBagLayout());
        this.add(topPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        // The glue, with weighty 1.0, takes all spare height so that the search box stays at the
        // top.
        this.add(Box.createVerticalGlue(), new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    }

    @Override
    public void doFilter(boolean new_find)
    {
        openPanel.doFilter(valueTF.getText());
    }

    @Override
    public void setParametersList(Element el)
    {

    }
}
