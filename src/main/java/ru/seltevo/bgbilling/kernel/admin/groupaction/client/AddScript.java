/*
 * Adds an event script to, or removes it from, a group of contracts. setData fills the script
 * combo from EventScriptService by building an XML list of id and title items, cached in the
 * inherited elements map under the key scripts. The Add and Delete buttons show or hide the
 * add-only inputs (the only-missing flag, the period and the comment) through redesign.
 * doItemOperation sends a contract ContractGroupOperation request with the contract ids and the
 * selected script. It adds type addScript with the dates, comment and flag, or type deleteScript,
 * and returns the checked status of the server reply.
 */
package ru.seltevo.bgbilling.kernel.admin.groupaction.client;

import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.ComboBoxItem;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.common.BGControlPanelPeriodNoB;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.common.field.BGTextField;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.script.common.service.EventScriptService;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.model.IdTitle;

public class AddScript extends ContractGroupOperation.ContractGroupOperationItem {

    /**
     * Sent as addOnlyMissing only for the add choice. It is checked by default.
     */
    private JCheckBox addOnlyMissing = new JCheckBox("Добавлять только отсутствующие", true);

    private BGComboBox<ComboBoxItem> script_CB = new BGComboBox<>();
    private BGControlPanelPeriodNoB periodPanel = new BGControlPanelPeriodNoB();

    private BGTextField commentTf = new BGTextField();

    /**
     * Add starts selected, so the add-only inputs start visible, matching what redesign shows for
     * add.
     */
    private JRadioButton add = new JRadioButton("Добавить", true);
    private JRadioButton del = new JRadioButton("Удалить", false);

    private JLabel commentL = new JLabel("Комментарий:");

    public AddScript() {
        super(new GridBagLayout());
    }

    protected void jbInit() throws Exception {

        JPanel panel = new JPanel();
        panel.add(add, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(5, 5, 0, 5), 0, 0));

        panel.add(del, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(5, 5, 0, 5), 0, 0));

        add(panel, new GridBagConstraints(0, 0, 1, 1, 1., 0., GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(5, 5, 0, 5), 0, 0));

        // The hint names the contract_script table. Its minimum and preferred widths are set to 20
        // while their heights are kept. It spans three columns with fill BOTH, so the grid gives
        // it the row's width.
        JTextArea area = getTextArea("Изменяется таблица contract_script");
        area.setMinimumSize(new Dimension(20, area.getMinimumSize().height));
        area.setPreferredSize(new Dimension(20, area.getPreferredSize().height));

        add(area, new GridBagConstraints(0, 1, 3, 1, 0., 0., GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
                new Insets(5, 5, 0, 5), 0, 0));

        add(addOnlyMissing, new GridBagConstraints(0, 2, 3, 1, 0., 0., GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
                new Insets(5, 5, 0, 5), 0, 0));

        add(new JLabel("Скрипт:"), new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 5, 5, 5), 0, 0));

        add(script_CB, new GridBagConstraints(1, 3, 1, 1, 1., 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
        add(periodPanel, new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 5, 5, 5), 0, 0));

        add(commentL, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 5, 0, 0), 0, 0));

        add(commentTf, new GridBagConstraints(1, 4, 2, 1, 1., 0.0, GridBagConstraints.SOUTHEAST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 5, 5, 5), 0, 0));

        ButtonGroup group = new ButtonGroup();
        group.add(add);
        group.add(del);

        // One listener serves both buttons, since redesign reads the current selection rather than
        // the event source.
        ActionListener actionListener = e -> {
            redesign();
        };

        add.addActionListener(actionListener);
        del.addActionListener(actionListener);
    }

    /**
     * Choosing Delete hides the flag, the period, the comment label and the comment field.
     * Choosing Add shows all four again.
     */
    private void redesign() {
        if (add.isSelected()) {
            addOnlyMissing.setVisible(true);
            periodPanel.setVisible(true);
            commentTf.setVisible(true);
            commentL.setVisible(true);
        }
        if (del.isSelected()) {
            addOnlyMissing.setVisible(false);
            periodPanel.setVisible(false);
            commentTf.setVisible(false);
            commentL.setVisible(false);
        }
    }

    @Override
    protected void setData() {
        // Goes through getScripts, so the service is asked only while the scripts key is missing
        // from elements.
        tryCall(() -> ClientUtils.buildComboBox(script_CB, getScripts(), ""));
    }

    @Override
    protected boolean doItemOperation(String cids) {
        
        Request request = new Request().setModule("contract").setAction("ContractGroupOperation")
                .setAttribute("cids", cids)
                .setAttribute("script", ((ComboBoxItem) script_CB.getSelectedItem()).getObject());
        
        // The type attribute is set only in these two branches. The add branch also sends the
        // dates, comment and flag, while delete sends none of them.
        if (add.isSelected()) {
            request.setAttribute("type", "addScript")
                    .setAttribute("date1", periodPanel.getDateString1())
                    .setAttribute("date2", periodPanel.getDateString2())
                    .setAttribute("comment", commentTf.getText())
                    .setAttribute("addOnlyMissing", addOnlyMissing.isSelected());
        }

        if (del.isSelected()) {
            request.setAttribute("type", "deleteScript");
        }
        
        return ClientUtils.checkStatus(TransferManager.getDocument(request));
    }

    @Override
    protected String getOperationTitle() {
        return "Добавление/Удаление скрипта";
    }

    /**
     * Caches the list on the first call. If the service throws, the error dialog is shown and the
     * list built so far, possibly empty, is still stored, so later calls reuse it without asking
     * the service again.
     */
    private Element getScripts() throws Exception {
        Element result = elements.get("scripts");
        if (result == null) {
            result = XMLUtils.createElement(XMLUtils.newDocument(), "list");
            try {
                for (IdTitle idTitle : getContext().getWebService(EventScriptService.class).getScriptList()) {
                    // Each script becomes an item child of the list, with id and title attributes.
                    Element itemElement = XMLUtils.createElement(result, "item");
                    itemElement.setAttribute("id", String.valueOf(idTitle.getId()));
                    itemElement.setAttribute("title", idTitle.getTitle());
                }
            } catch (Exception ex) {
                ClientUtils.showErrorMessageDialog(ex);
            }
            elements.put("scripts", result);
        }
        return result;
    }
}
