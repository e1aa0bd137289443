/*
 * Fills the whole tab with a ContractObjectEditor and forwards the data load and the new, edit and
 * delete actions to it. init runs the base init first, then hands the contract id to the editor,
 * and only then initialises the editor with the module and module id.
 */
package ru.seltevo.bgbilling.kernel.contract.base.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import ru.seltevo.bgbilling.kernel.contract.object.client.ContractObjectEditor;

public class ContractSubPanel_Objects
    extends ContractSubPanel
{
    private ContractObjectEditor contractObjectEditor = new ContractObjectEditor();

    public ContractSubPanel_Objects()
    {
        jbInit();
    }

    private void jbInit()
    {
        // The editor is built before it is added to the layout.
        contractObjectEditor.build();

        setLayout(new GridBagLayout());
        // Weights of 1.0 with BOTH fill let the editor take all the space in the tab.
        add( contractObjectEditor, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
            , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    }

    public void setData()
    {
        contractObjectEditor.setData();
    }

    @Override
    public void init(ContractEditor editor)
    {
        super.init( editor );

        // The contract id is set before the editor's own init, which follows on the next line.
        contractObjectEditor.setContractId( getContractId() );
        contractObjectEditor.init( module, getModuleId() );
    }

    @Override
    public void newItem()
    {
        contractObjectEditor.newItem();
    }

    @Override
    public void editItem()
    {
        contractObjectEditor.editItem();
    }

    @Override
    public void deleteItem()
    {
        contractObjectEditor.deleteItem();
    }
}
