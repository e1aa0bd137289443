/*
 * Embeds a ContractHierarchyEditor as a contract sub-panel and passes setData and the new, edit
 * and delete commands straight to it. The editor is built in the constructor, but it receives the
 * contract id, module and module id only in init, so init has to run before setData or any
 * command.
 */
package ru.seltevo.bgbilling.kernel.contract.base.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import ru.seltevo.bgbilling.kernel.contract.hierarchy.client.ContractHierarchyEditor;

public class ContractSubPanel_Hierarchy extends ContractSubPanel
{
    private ContractHierarchyEditor contractHierarchyEditor = new ContractHierarchyEditor();

    public ContractSubPanel_Hierarchy()
    {
        jbInit();
    }

    private void jbInit()
    {
        contractHierarchyEditor.build();

        setLayout( new GridBagLayout() );
        add( contractHierarchyEditor, new GridBagConstraints( 0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
    }

    public void setData()
    {
        contractHierarchyEditor.setData();
    }

    @Override
    public void init( ContractEditor editor )
    {
        super.init( editor );
        // The editor gets the contract id only here; setData does not pass it again.
        contractHierarchyEditor.setContractId( getContractId() );
        contractHierarchyEditor.init( module, getModuleId() );
    }

    @Override
    public void newItem()
    {
        contractHierarchyEditor.newItem();
    }

    @Override
    public void editItem()
    {
        contractHierarchyEditor.editItem();
    }

    @Override
    public void deleteItem()
    {
        contractHierarchyEditor.deleteItem();
    }
}
