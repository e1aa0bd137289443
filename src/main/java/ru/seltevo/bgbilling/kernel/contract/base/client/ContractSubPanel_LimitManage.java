/*
 * Shows a manage tab and a log tab, and forwards every contract sub-panel call to whichever tab is
 * selected. Switching tabs calls setData, which gives the selected tab the current contract id and
 * reloads it with trySetData. init passes module and module id to both tabs.
 */
package ru.seltevo.bgbilling.kernel.contract.base.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JTabbedPane;

import ru.seltevo.bgbilling.client.common.BGPanel;

public class ContractSubPanel_LimitManage extends ContractSubPanel
{
    private ContractSubPanel_LimitManage_Manage manage = new ContractSubPanel_LimitManage_Manage();
    private ContractSubPanel_LimitManage_Log log = new ContractSubPanel_LimitManage_Log();

    private JTabbedPane tabbedPane = new JTabbedPane();

    public ContractSubPanel_LimitManage()
    {
        jbInit();
    }

    private void jbInit()
    {
        // Every forwarding method casts the selected tab to BGPanel, so any tab added here has to
        // be one.
        tabbedPane.add( manage, "Управление" );
        tabbedPane.add( log, "Статистика" );
        // Only the visible tab is loaded; the other tab gets the contract id and its data when it
        // is first selected.
        tabbedPane.addChangeListener( e -> {
            setData();
        } );

        setLayout( new GridBagLayout() );
        add( tabbedPane, new GridBagConstraints( 0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
    }

    @Override
    public void setData()
    {
        ( (BGPanel)tabbedPane.getSelectedComponent() ).setContractId( getContractId() );
        ( (BGPanel)tabbedPane.getSelectedComponent() ).trySetData();
    }

    @Override
    public void init( ContractEditor editor )
    {
        super.init( editor );
        manage.init( module, getModuleId() );
        log.init( module, getModuleId() );
    }

    @Override
    public void newItem()
    {
        ( (BGPanel)tabbedPane.getSelectedComponent() ).newItem();
    }

    @Override
    public void editItem()
    {
        ( (BGPanel)tabbedPane.getSelectedComponent() ).editItem();
    }

    @Override
    public void deleteItem()
    {
        ( (BGPanel)tabbedPane.getSelectedComponent() ).deleteItem();
    }
}
