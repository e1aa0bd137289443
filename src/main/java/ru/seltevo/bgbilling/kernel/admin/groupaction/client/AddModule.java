/*
 * Lets the operator add or remove a set of modules for a group of contracts. setData loads every
 * module from AdminService into a multi-select list. doItemOperation joins the ids of the selected
 * modules and sends them with the contract ids as a contract ContractGroupOperation request. The
 * request type is addModules or deleteModules, depending on the radio buttons. The method returns
 * what ClientUtils.checkStatus reports for the server's reply.
 */
package ru.seltevo.bgbilling.kernel.admin.groupaction.client;

import seltevo.billing.module.admin.TransferManager;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.List;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import ru.seltevo.bgbilling.client.common.BGControlPanelListSelect;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.common.model.BGUListItem;
import ru.seltevo.bgbilling.kernel.admin.common.service.AdminService;
import ru.seltevo.common.Utils;

public class AddModule extends ContractGroupOperation.ContractGroupOperationItem {

    private JPanel panel = null;

    private JRadioButton add = null;

    private JRadioButton del = null;
    
    private BGControlPanelListSelect modules = null;
    
    public AddModule() {
        super(new GridBagLayout());
    }

    protected void jbInit() throws Exception {
        add = new JRadioButton("Добавить", true);
        del = new JRadioButton("Удалить", false);

        ButtonGroup group = new ButtonGroup();
        group.add(add);
        group.add(del);

        panel = new JPanel(new GridBagLayout());
        panel.add(add, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, 
                new Insets(5, 5, 0, 5), 0, 0));
        panel.add(del, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, 
                new Insets(5, 5, 0, 5), 0, 0));
        // Glue in row 2 takes all extra height (weighty 1.0), so the two radio buttons stay at the
        // top of their column.
        panel.add(Box.createVerticalGlue(), new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 
                new Insets(5, 5, 0, 5), 0, 0));

        modules = new BGControlPanelListSelect();
        modules.setBorder(new BGTitleBorder(" Модули "));
        modules.setMinimumSize(new Dimension(180, 200));
        modules.setPreferredSize(new Dimension(180, 200));

        // The radio column stretches only vertically (weightx 0), while the module list in column
        // 1 takes all extra width. The list keeps a 180 by 200 minimum.
        add(panel, new GridBagConstraints(0, 0, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                          new Insets(5, 5, 0, 5), 0, 0));
        add(modules, new GridBagConstraints(1, 0, 1, 1, 1., 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 5, 5, 5), 0, 0));
    }
    
    @Override
    protected void setData() {
        getModules();
    }
    
    @Override
    protected boolean doItemOperation(String cids) {
        
        // Only selected rows are sent, each as its id string. With no selection the list is empty
        // and mids gets whatever Utils.toString makes of an empty list.
        List<String> moduleList = modules.getList().getSelectedValuesList().stream().map(BGUListItem::getIdStr).toList();
        
        // cids is passed through unchanged, exactly as it was given to this method.
        Request request = new Request().setModule("contract").setAction("ContractGroupOperation")
                .setAttribute("type", add.isSelected() ? "addModules" : "deleteModules")
                .setAttribute("cids", cids)
                .setAttribute("mids", Utils.toString(moduleList));
        
        return ClientUtils.checkStatus(TransferManager.getDocument(request));
    }
    
    @Override
    protected String getOperationTitle() {
        return "Добавление(Удаление) модулей";
    }

    /**
     * Each module is converted to a list item so that doItemOperation can read its id back through
     * getIdStr.
     */
    private void getModules() {
        tryCall(() -> {
            modules.getList().setData(ClientUtils.toBGUListItemList(getContext().getWebService(AdminService.class).getModules()));
        });
    }
}
