/*
 * Shows the contract's limit-management log as a paged, sortable table of from and to times, sum
 * and state for a period picked above it. The Show button and the page controls both call the
 * inherited trySetData. setData sends the contract id, the pager's page, the chosen period and the
 * table's sort to ContractLimitService in one search, then fills the pager and the table from that
 * one reply, so the page shown and the rows always match.
 */
package ru.seltevo.bgbilling.kernel.contract.base.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Box;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import ru.seltevo.bgbilling.client.common.BGButton;
import ru.seltevo.bgbilling.client.common.BGControlPanelPages;
import ru.seltevo.bgbilling.client.common.BGControlPanelPeriod;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.DatetimeTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.DecimalTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.kernel.contract.limit.common.bean.ContractSubPanelLog;
import ru.seltevo.bgbilling.kernel.contract.limit.common.service.ContractLimitService;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.SearchResult;

/**
 * Статистика управления лимитом договора: периоды блокировки и разблокировки за выбранный период.
 */
public class ContractSubPanel_LimitManage_Log
	extends ContractSubPanel
{
	private BGControlPanelPeriod periodPanel = new BGControlPanelPeriod();
	private BGControlPanelPages pagePanel = new BGControlPanelPages();
	private BGTableModel<ContractSubPanelLog> tableModel = new BGTableModel<ContractSubPanelLog>( "ContractSubPanel_LimitManage_Log" )
	{
		@Override
		protected void initColumns()
		{
			addColumn( "С", 150, 150, 150, "date1", true, DatetimeTableCellRenderer.DEFAULT_DDMMYYYY_HHMMSS() );
			addColumn( "По", 150, 150, 150, "date2", true, DatetimeTableCellRenderer.DEFAULT_DDMMYYYY_HHMMSS() );
			addColumn( "Сумма", 100, 120, 150, "sum", true, DecimalTableCellRenderer.DEFAULT() );
			addColumn( "Состояние", -1, -1, -1, "status", false, HorizontalAlignmentTableCellRenderer.LEFT() );
		}
	};
	private BGUTable table = new BGUTable( tableModel );

	public ContractSubPanel_LimitManage_Log()
	{
		jbInit();
		// getClass() gives the runtime class, so a subclass gets its own pager key rather than
		// this class's name; the key is set after jbInit has already run pagePanel.init().
		pagePanel.setKey( getClass().getName() );
	}

	private void jbInit()
	{
		pagePanel.init();
		// Any page change in the pager triggers the same reload as the Show button.
		pagePanel.addToHandler( e -> trySetData() );

		BGButton showButton = new BGButton( "Показать" );
		showButton.addActionListener( e -> trySetData() );

		JPanel topPanel = new JPanel( new GridBagLayout() );
		periodPanel.setBorder( new BGTitleBorder( " Период " ) );
		topPanel.add( periodPanel, new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 0, 0, 5 ), 0, 0 ) );
		topPanel.add( showButton, new GridBagConstraints( 1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 5, 0, 5 ), 0, 0 ) );
		// The glue in column 2 is the only cell with horizontal weight, so it takes all spare
		// width and pushes the pager in column 3 to the right edge.
		topPanel.add( Box.createHorizontalGlue(), new GridBagConstraints( 2, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
		topPanel.add( pagePanel, new GridBagConstraints( 3, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( 0, 5, 0, 0 ), 0, 0 ) );

		setLayout( new GridBagLayout() );
		add( topPanel, new GridBagConstraints( 0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
		// The table's scroll pane has weighty 1 and the top row 0, so extra height goes only to
		// the table.
		add( new JScrollPane( table ), new GridBagConstraints( 0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
	}

	@Override
	public void setData()
		throws Exception
	{
		// The page sent is whatever the pager holds now; any exception from the call propagates
		// out of setData.
		SearchResult<ContractSubPanelLog> result = getWebService( ContractLimitService.class, 0 )
			.searchContractLimitLog( getContractId(), pagePanel.getPage(), periodPanel.getPeriod(), table.getSort() );
		// The page returned by the server replaces the pager's own, so its controls show the state
		// of this reply rather than of the request.
		pagePanel.setPage( result.getPage() );
		tableModel.setData( result.getList() );
	}
}
