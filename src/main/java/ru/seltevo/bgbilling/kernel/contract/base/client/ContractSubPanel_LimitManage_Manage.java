/*
 * Shows the current contract's limit-management records in a paged, sortable table, with two
 * exclusive toggle buttons that switch the contract's limit mode. Pressing either toggle sends the
 * chosen mode to ContractLimitService and then reloads the table. A page change also reloads,
 * through the handler registered on pagePanel. setData builds the request from the contract id,
 * the current page and the table's sort. After loading, it moves the toggle selection to match the
 * "mode" attribute that comes back with the data.
 */
package ru.seltevo.bgbilling.kernel.contract.base.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;

import ru.seltevo.bgbilling.client.common.BGControlPanelPages;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.kernel.contract.limit.common.service.ContractLimitService;
import ru.seltevo.bgbilling.kernel.table.client.BGDataSourceTableModel;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableParams;
import ru.seltevo.common.Utils;

public class ContractSubPanel_LimitManage_Manage extends ContractSubPanel
{
    /**
     * Label handed to the table model on every load, placed at the right of the state panel next
     * to the page controls.
     */
    private JLabel recordCount = new JLabel();
    private ButtonGroup buttonGroup = new ButtonGroup();
    private JToggleButton modeEnabled = new JToggleButton("Разблокировано");
    private JToggleButton modeDisabled = new JToggleButton("Заблокировано");

    private BGDataSourceTableModel tableModel = new BGDataSourceTableModel( "WebLimitManager" );
    private BGUTable table = new BGUTable( tableModel );
    private BGControlPanelPages pagePanel = new BGControlPanelPages();

    /**
     * Layout is built first; the page panel's key is set only after jbInit has called
     * pagePanel.init().
     */
    public ContractSubPanel_LimitManage_Manage()
    {
        this.jbInit();

        pagePanel.setKey( this.getClass().getName() );
    }

    private void jbInit()
    {
        pagePanel.init();
        // Moving to another page reloads the table for the new page.
        pagePanel.addToHandler( e -> trySetData() );

        this.setLayout( new GridBagLayout() );

        // The state panel has no vertical weight, so the table below, with weighty 1, takes all
        // the extra height.
        this.add(getStatePanel(), new GridBagConstraints(0, 0, 1, 1, 1, 0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH
                , new Insets(5, 5, 5, 5), 0, 0));
        this.add(new JScrollPane(table), new GridBagConstraints(0, 2, 1, 1, 1, 1
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH
                , new Insets(0, 5, 5, 5), 0, 0));
    }

    private JPanel getStatePanel()
    {
        // One listener is shared by both buttons; ButtonGroup keeps them exclusive, so the
        // selected model carries the pressed button's command, e.g. clicking "Заблокировано" gives
        // "1", parsed to mode 1.
        ActionListener actionListener = e ->
                tryCall(() -> {
                    getWebService(ContractLimitService.class, 0)
                            .setContractLimitMode( getContractId(), Utils.parseInt( buttonGroup.getSelection().getActionCommand() ) );
                    // Reloads after the mode change so the table and the toggles show the server's
                    // state.
                    trySetData();
                });

        modeEnabled.setActionCommand( "0" );
        // Preselects the enabled button so the group has a selection before the first load;
        // setData later replaces it with the loaded mode.
        modeEnabled.setSelected( true );
        modeEnabled.addActionListener( actionListener );
        buttonGroup.add( modeEnabled );

        modeDisabled.setActionCommand( "1" );
        modeDisabled.addActionListener( actionListener );
        buttonGroup.add( modeDisabled );

        JPanel panel = new JPanel( new GridBagLayout() );
        panel.add(new JLabel( " Режим: " ), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0
                , GridBagConstraints.CENTER, 10
                , new Insets(0, 0, 0, 5), 0, 0));
        panel.add( modeEnabled, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0
                , GridBagConstraints.CENTER, GridBagConstraints.NONE
                , new Insets( 0, 5, 0, 5 ), 0, 0 ) );
        panel.add( modeDisabled, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0
                , GridBagConstraints.CENTER, GridBagConstraints.NONE
                , new Insets( 0, 5, 0, 5 ), 0, 0 ) );
        // Horizontal weight 1 with EAST anchor lets this label soak up the spare width, pushing
        // the count and the page panel to the right edge.
        panel.add( recordCount, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1, 0
                , GridBagConstraints.EAST, GridBagConstraints.NONE
                , new Insets( 0, 10, 0, 15 ), 0, 0 ) );
        panel.add( pagePanel, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0
                , GridBagConstraints.CENTER, GridBagConstraints.NONE
                , new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        return panel;
    }

    /**
     * Any "mode" value other than "0", including a missing one, selects the blocked button once
     * the data has loaded.
     */
    @SuppressWarnings( "deprecation" )
    public void setData() throws Exception
    {
        BGUTableParams tableParams = new BGUTableParams()
                .setContractId( getContractId() )
                .setPage( pagePanel.getPage() )
                .setSort( table.getSort() );
        // The page panel and count label are passed in with the params, so a single load call
        // serves the table, the paging and the count.
        tableModel.loadData( getKernelContext(), tableParams, pagePanel, recordCount );

        ("0".equals(tableModel.getAttribute("mode")) ? modeEnabled : modeDisabled).setSelected(true);
    }
}
