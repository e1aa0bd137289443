/*
 * Hosts the contract search rules and the search module settings as two tabs, in that order. It
 * forwards the tab panel's refresh, new, edit and delete calls to whichever tab is selected, as
 * the action of the same name on that tab.
 */
package ru.seltevo.bgbilling.kernel.search.client;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JTabbedPane;

import ru.seltevo.bgbilling.client.common.BGTabPanel;
import ru.seltevo.bgbilling.client.common.BGUPanel;

public class SearchConfigManager
    extends BGTabPanel
{
    public static final String TAB_ID = "SearchConfigManager";
    
    private JTabbedPane tabbedPane = new JTabbedPane();
    
    private SearchConfigPanel searchConfigPanel = new SearchConfigPanel();
    private ContractSearchRules contractSearchRules = new ContractSearchRules();
  
    public SearchConfigManager()
    {
        super(TAB_ID, "Настройка поиска");
        module = "contract";
        setLayout(new GridBagLayout());

        add(tabbedPane,
            new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 0, 0), 0, 0));

        tabbedPane.add("Настройка поиска договоров", contractSearchRules);
        tabbedPane.add("Настройка модулей поиска", searchConfigPanel);
    }

    @Override
    public void setData()
    {
        // Only a BGUPanel can take the action; any other selected component, or none, is ignored.
        // The three methods below use the same check.
        Component component = tabbedPane.getSelectedComponent();

        if(component instanceof BGUPanel)
            ((BGUPanel)component).performAction("refresh");
    }

    public void newItem()
    {
        Component component = tabbedPane.getSelectedComponent();

        if(component instanceof BGUPanel)
            ((BGUPanel)component).performAction("new");
    }

    public void editItem()
    {
        Component component = tabbedPane.getSelectedComponent();

        if(component instanceof BGUPanel)
            ((BGUPanel)component).performAction("edit");
    }

    public void deleteItem()
    {
        Component component = tabbedPane.getSelectedComponent();

        if(component instanceof BGUPanel)
            ((BGUPanel)component).performAction("delete");
    }
}
