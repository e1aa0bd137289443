/*
 * Moves modules between a contract's attached list and the list of modules not yet attached.
 * setData fetches the contract's modules and all modules, then fills the left list with the
 * attached ones and the right list with the rest. The "<" button attaches the chosen available
 * modules. The ">" button detaches the chosen attached modules after a warning that their data for
 * the contract will be lost. Both go through ContractService, then reload both lists and publish a
 * contract-tree update event.
 */
package ru.seltevo.bgbilling.kernel.contract.base.client;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.List;

import javax.swing.Box;
import javax.swing.JPanel;

import org.bushe.swing.event.EventBus;

import ru.seltevo.bgbilling.client.common.BGButton;
import ru.seltevo.bgbilling.client.common.BGControlPanelListSelect;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.event.UpdateContractTreeEvent;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.common.service.ModuleService;
import ru.seltevo.common.Utils;

public class ContractSubPanel_Modules extends ContractSubPanel
{
    private final BGControlPanelListSelect selectedList;
    private final BGControlPanelListSelect availableList;

    public ContractSubPanel_Modules()
    {
        super();

        selectedList = new BGControlPanelListSelect();
        availableList = new BGControlPanelListSelect();

        jbInit();
    }

    private void jbInit()
    {
        this.setLayout(new GridBagLayout());
        // Both list columns have horizontal weight 1 and the button column 0, so extra width is
        // split evenly between the two lists.
        this.add(wrapListToPanel(selectedList, "Выбранные модули"),
                new GridBagConstraints(GridBagConstraints.RELATIVE, 1, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        this.add(getControlPanel(),
                new GridBagConstraints(GridBagConstraints.RELATIVE, 1, 1, 1, 0, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 10, 0, 10), 0, 0));
        this.add(wrapListToPanel(availableList, "Доступные модули"),
                new GridBagConstraints(GridBagConstraints.RELATIVE, 1, 1, 1, 1, 1, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    }

    private JPanel getControlPanel()
    {
        BGButton addButton = new BGButton("<");
        addButton.setColumns(5);
        addButton.addActionListener(e -> newItem());

        BGButton delButton = new BGButton(">", "delModule");
        delButton.addActionListener(e -> deleteItem());

        JPanel controlPanel = new JPanel(new GridBagLayout());

        // A 50 px strut sets the buttons below the top, and the weighted glue at the bottom takes
        // the leftover height so they stay there.
        controlPanel.add(Box.createVerticalStrut(50),
                new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        controlPanel.add(addButton,
                new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 0, 5, 0), 0, 0));
        controlPanel.add(delButton,
                new GridBagConstraints(0, 2, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 0, 5, 0), 0, 0));
        controlPanel.add(Box.createGlue(),
                new GridBagConstraints(0, 3, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

        return controlPanel;
    }

    private JPanel wrapListToPanel(BGControlPanelListSelect list, String title)
    {
        // The same 200x200 minimum and preferred size keeps both lists from collapsing and sizes
        // them equally.
        Dimension dimension = new Dimension(200, 200);

        JPanel panel = new JPanel(new GridBagLayout());
        panel.setMinimumSize(dimension);
        panel.setPreferredSize(dimension);
        panel.setBorder(new BGTitleBorder(title));
        panel.add(list, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        return panel;
    }

    public void setData() throws Exception
    {
        ModuleService moduleService = getContext().getPort(ModuleService.class, 0);

        List<BGModule> selectedModules = moduleService.contractModules(getContractId());
        // Available is all modules minus the attached ones, matched with List.contains: modules 1,
        // 2, 3 with 2 attached gives 1 and 3.
        List<BGModule> availableModules = moduleService.moduleList().stream().filter(module -> !selectedModules.contains(module)).toList();

        availableList.getList().setData(ClientUtils.toBGUListItemList(availableModules));
        selectedList.getList().setData(ClientUtils.toBGUListItemList(selectedModules));
    }

    @Override
    public void newItem()
    {
        // Nothing happens unless at least one available module is selected.
        String selectIds = availableList.getListValues();
        if (Utils.notBlankString(selectIds))
        {
            tryCall(() -> {
                getWebService(ContractService.class, 0)
                    .contractModuleAdd(getContractId(), Utils.toIntegerList(selectIds) );

                setData();
                // Module id 0 is sent in the tree event, with only the contract id identifying
                // what changed.
                EventBus.publish(new UpdateContractTreeEvent(0, getContractId()));
            }) ;
        }
    }

    @Override
    public void deleteItem()
    {
        String selectIds = selectedList.getListValues();

        // An empty selection skips the confirmation dialog entirely; the modules are removed only
        // after the user agrees.
        if( selectIds.length() > 0
            && ClientUtils.confirm("Вся информация выбранных модулей, связанная с данным договором будет утеряна!\n" + "Вы уверены, что хотите удалить выбранные модули?", "Удаление модулей") )
        {
            tryCall(() -> {
                getWebService(ContractService.class, 0)
                    .contractModuleDelete(getContractId(), Utils.toIntegerList(selectIds));

                // Reloads first so both lists show the server's state before the tree event goes
                // out.
                setData();
                EventBus.publish(new UpdateContractTreeEvent(0, getContractId()));
            });
        }
    }
}
