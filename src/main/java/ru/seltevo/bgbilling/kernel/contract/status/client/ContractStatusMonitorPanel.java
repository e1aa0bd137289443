/*
 * Swing panel that lists, one page at a time, the contracts ContractStatusService.contractSearch
 * finds for the chosen statuses, minimum time in status, mode, balance range and two checkboxes;
 * it can also ask the server to create a balance dump. jbInit builds the filter area and the table
 * and wires the buttons, paging and double click. initActions registers the refresh action, which
 * reads every filter control, calls the service and fills the table, the page panel and the
 * counter. The status list is filled by the first refresh, so statuses can be chosen only after
 * it.
 */
package ru.seltevo.bgbilling.kernel.contract.status.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;

import ru.seltevo.bgbilling.client.common.BGControlPanelPages;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.MonitorStatusResult;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractStatusService;
import ru.seltevo.bgbilling.kernel.contract.search.client.ContractOpen;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.Status;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.SearchResult;

/**
 * Монитор статусов договоров: договоры в выбранных статусах (дольше заданного срока), с отбором
 * по режиму и остатку, по срезу балансов; двойной щелчок открывает договор.
 */
public class ContractStatusMonitorPanel
	extends BGUPanel
{
	private JList<Status> statusList = new JList<>();
	/**
	 * The search receives the item ids, not their positions: -1 for "Любой", 1 for "Дебет" and 0
	 * for "Кредит".
	 */
	private JComboBox<IdTitle> mode = new JComboBox<>( new IdTitle[] { new IdTitle( -1, "Любой" ), new IdTitle( 1, "Дебет" ),
		new IdTitle( 0, "Кредит" ) } );
	/**
	 * Allows whole numbers from 0 to 10000, starting at 0. The value is read later as an Integer
	 * because the model was built with int arguments.
	 */
	private JSpinner statusPeriod = new JSpinner( new SpinnerNumberModel( 0, 0, 10000, 1 ) );
	/**
	 * Id 0 is sent as "day" and any other id as "month".
	 */
	private JComboBox<IdTitle> statusPeriodUnit = new JComboBox<>( new IdTitle[] { new IdTitle( 0, "дней" ), new IdTitle( 1, "месяцев" ) } );
	private JTextField saldoFrom = new JTextField( 8 );
	private JTextField saldoTo = new JTextField( 8 );
	private JCheckBox subContract = new JCheckBox( "субдоговоры с независимым балансом" );
	private JCheckBox balanceLimit = new JCheckBox( "баланс ниже лимита" );
	private BGControlPanelPages pagePanel = new BGControlPanelPages();
	private JLabel recordCount = new JLabel();

	/**
	 * Each column's key string matches a MonitorStatusResult field name, and all of those fields
	 * except contractId are strings.
	 */
	private BGTableModel<MonitorStatusResult> tableModel = new BGTableModel<MonitorStatusResult>( ContractStatusMonitorPanel.class.getName() )
	{
		@Override
		protected void initColumns()
		{
			addColumn( "ID", 60, 70, 90, "contractId", false, HorizontalAlignmentTableCellRenderer.CENTER() );
			addColumn( "Договор", 100, 150, 250, "contractTitle", false, HorizontalAlignmentTableCellRenderer.LEFT() );
			addColumn( "Комментарий", -1, 250, -1, "contractComment", false, HorizontalAlignmentTableCellRenderer.LEFT() );
			addColumn( "Статус", 100, 120, 200, "status", false, HorizontalAlignmentTableCellRenderer.CENTER() );
			addColumn( "С", 90, 100, 120, "statusDate", false, HorizontalAlignmentTableCellRenderer.CENTER() );
			addColumn( "По", 90, 100, 120, "statusDateTo", false, HorizontalAlignmentTableCellRenderer.CENTER() );
			addColumn( "Остаток", 90, 100, 130, "saldo", false, HorizontalAlignmentTableCellRenderer.RIGHT() );
		}
	};
	private BGUTable table = new BGUTable( tableModel );
	/**
	 * Lets the refresh action load the status list only once per panel.
	 */
	private boolean statusesLoaded = false;

	/**
	 * The service is looked up on every call rather than kept in a field.
	 */
	private ContractStatusService getService()
	{
		return getContext().getWebService( ContractStatusService.class, 0 );
	}

	@Override
	protected void jbInit()
	{
		statusList.setVisibleRowCount( 4 );
		statusList.setSelectionMode( ListSelectionModel.MULTIPLE_INTERVAL_SELECTION );

		JButton dumpButton = new JButton( "Сделать срез балансов" );
		dumpButton.addActionListener( e -> {
			// The confirmation appears only when tryCall returns true.
			if( tryCall( () -> getService().createBalanceDump() ) )
			{
				ClientUtils.showMessageDialog( "Срез балансов сделан" );
			}
		} );
		JButton findButton = new JButton( "Показать" );
		findButton.addActionListener( e -> {
			// A new search starts from page 1; the paging handler below refreshes without this
			// reset, so it keeps the chosen page.
			pagePanel.setPageIndex( 1 );
			performAction( "refresh" );
		} );

		pagePanel.init();
		pagePanel.setKey( ContractStatusMonitorPanel.class.getName() );
		pagePanel.addToHandler( e -> performAction( "refresh" ) );

		JPanel filterPanel = new JPanel( new GridBagLayout() );
		filterPanel.setBorder( new BGTitleBorder( " Условия " ) );
		filterPanel.add( new JLabel( "Статусы:" ), new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
		// The status list spans three grid rows with weight 0.3, while the three control rows in
		// column 2 take 0.7 of the extra width.
		filterPanel.add( new JScrollPane( statusList ), new GridBagConstraints( 1, 0, 1, 3, 0.3, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets( 0, 0, 5, 10 ), 0, 0 ) );

		JPanel row1 = new JPanel( new GridBagLayout() );
		row1.add( new JLabel( "Режим:" ), new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 0, 0, 5 ), 0, 0 ) );
		row1.add( mode, new GridBagConstraints( 1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 0, 0, 10 ), 0, 0 ) );
		row1.add( new JLabel( "В статусе не менее:" ), new GridBagConstraints( 2, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 0, 0, 5 ), 0, 0 ) );
		row1.add( statusPeriod, new GridBagConstraints( 3, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 0, 0, 5 ), 0, 0 ) );
		row1.add( statusPeriodUnit, new GridBagConstraints( 4, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 0, 0, 5 ), 0, 0 ) );
		filterPanel.add( row1, new GridBagConstraints( 2, 0, 1, 1, 0.7, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 5, 5 ), 0, 0 ) );

		JPanel row2 = new JPanel( new GridBagLayout() );
		row2.add( new JLabel( "Остаток от:" ), new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 0, 0, 5 ), 0, 0 ) );
		row2.add( saldoFrom, new GridBagConstraints( 1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 0, 0, 5 ), 0, 0 ) );
		row2.add( new JLabel( "до:" ), new GridBagConstraints( 2, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 0, 0, 5 ), 0, 0 ) );
		row2.add( saldoTo, new GridBagConstraints( 3, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 0, 0, 10 ), 0, 0 ) );
		row2.add( subContract, new GridBagConstraints( 4, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 0, 0, 5 ), 0, 0 ) );
		row2.add( balanceLimit, new GridBagConstraints( 5, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 0, 0, 5 ), 0, 0 ) );
		filterPanel.add( row2, new GridBagConstraints( 2, 1, 1, 1, 0.7, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 5, 5 ), 0, 0 ) );

		JPanel row3 = new JPanel( new GridBagLayout() );
		row3.add( dumpButton, new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 0, 0, 10 ), 0, 0 ) );
		row3.add( findButton, new GridBagConstraints( 1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 0, 0, 10 ), 0, 0 ) );
		row3.add( recordCount, new GridBagConstraints( 2, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 0, 0, 10 ), 0, 0 ) );
		row3.add( pagePanel, new GridBagConstraints( 3, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
		filterPanel.add( row3, new GridBagConstraints( 2, 2, 1, 1, 0.7, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 5, 5 ), 0, 0 ) );

		BGSwingUtilites.handleMouseClicked( table, e -> {
			// The null check covers a double click when no row is selected.
			MonitorStatusResult row = tableModel.getSelectedRow();
			if( e.getClickCount() == 2 && row != null )
			{
				ContractOpen.openContract( row.getContractId(), row.getContractTitle() );
			}
		} );

		setLayout( new GridBagLayout() );
		add( filterPanel, new GridBagConstraints( 0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
		// Only the table gets vertical weight, so it takes all extra height while the filter area
		// keeps its preferred height.
		add( new JScrollPane( table ), new GridBagConstraints( 0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
	}

	@Override
	protected void initActions()
	{
		// Runs on each refresh, including the performAction("refresh") calls wired in jbInit.
		new BGActionRefresh( this, e -> {
			if( !statusesLoaded )
			{
				// The flag is set before the server is asked, so later refreshes skip the request
				// whatever its outcome.
				statusesLoaded = true;
				statusList.setListData( getService().statusList().toArray( new Status[0] ) );
			}

			// Joins the selected status ids with commas: selecting ids 3 and 7 gives "3,7". With
			// nothing selected, as on the first refresh when the list has just been filled, the
			// result is the empty string.
			String statuses = statusList.getSelectedValuesList().stream().map( s -> String.valueOf( s.getId() ) ).collect( Collectors.joining( "," ) );
			int modeId = ((IdTitle)mode.getSelectedItem()).getId();
			String unit = ((IdTitle)statusPeriodUnit.getSelectedItem()).getId() == 0 ? "day" : "month";

			// The saldo bounds are sent as trimmed text, so blank fields arrive as empty strings.
			// The empty sets and the null, 0, BigDecimal.ZERO, -1 and false arguments are fixed;
			// no control on this panel changes them. The current page from pagePanel goes in, and
			// the page from the result is set back.
			SearchResult<MonitorStatusResult> result = getService().contractSearch( modeId, (Integer)statusPeriod.getValue(), unit,
				Collections.emptySet(), Collections.emptySet(), statuses, saldoFrom.getText().trim(), saldoTo.getText().trim(), null,
				subContract.isSelected(), pagePanel.getPage(), 0, BigDecimal.ZERO, Collections.emptySet(), -1, balanceLimit.isSelected(), false, -1 );

			pagePanel.setPage( result.getPage() );
			tableModel.setData( result.getList() );
			// Shows the total from the returned page when there is one; without a page it counts
			// only the rows received, so 25 rows give "Договоров: 25".
			recordCount.setText( "Договоров: " + (result.getPage() != null ? result.getPage().getRecordCount() : result.getList().size()) );
		} );
	}
}
