/*
 * Fills the whole tab with a ContractParamPanel and forwards loading and the new, edit and delete
 * actions to it. init runs the base init first, then passes the module, module id and contract id
 * to the panel. setData goes through the panel's trySetData.
 */
package ru.seltevo.bgbilling.kernel.contract.base.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import ru.seltevo.bgbilling.kernel.contract.param.client.ContractParamPanel;

public class ContractSubPanel_Parameters
    extends ContractSubPanel
{
    private ContractParamPanel contractParamPanel = new ContractParamPanel();

    public ContractSubPanel_Parameters()
    {
        jbInit();
    }

    private void jbInit()
    {
        setLayout(new GridBagLayout());
        // Weights of 1.0 with BOTH fill give the parameter panel the whole tab.
        add( contractParamPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
            , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    }

    public void setData()
    {
        contractParamPanel.trySetData();
    }

    @Override
    public void init(ContractEditor editor)
    {
        super.init( editor );

        contractParamPanel.init( module, getModuleId(),  getContractId() );
    }

    @Override
    public void newItem()
    {
        contractParamPanel.newItem();
    }

    @Override
    public void editItem()
    {
        contractParamPanel.editItem();
    }

    @Override
    public void deleteItem()
    {
        contractParamPanel.deleteItem();
    }
}
