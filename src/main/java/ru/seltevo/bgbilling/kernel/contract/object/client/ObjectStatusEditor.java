/*
 * Shows an object's statuses in two tabs: a paged status table with a control panel for setting a
 * new status, and a change log. Every refresh goes through the "refresh" action, and that action
 * decides what to load from the selected tab. Changing tabs, paging, setting the object id and
 * changing a status all trigger it. The list of statuses that can be set is loaded once, on the
 * first refresh of the status tab.
 */
package ru.seltevo.bgbilling.kernel.contract.object.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

import ru.seltevo.bgbilling.client.common.BGControlPanelPages;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractStatusService;
import ru.seltevo.bgbilling.kernel.contract.status.client.ClientStatusUtil;
import ru.seltevo.bgbilling.kernel.contract.status.client.StatusControlPanel;
import ru.seltevo.bgbilling.kernel.contract.status.client.StatusLogPanel;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.ContractStatus;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.Status;
import ru.seltevo.bgbilling.kernel.table.client.BGDataSourceTableModel;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableParams;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.function.Async;
import ru.seltevo.common.model.Period;

public class ObjectStatusEditor
		extends BGUPanel
{
	/**
	 * Set once the status list load has been started, so later refreshes don't fetch it again.
	 */
	private boolean initStatusControl = false;
	private JTabbedPane tabbedPane = new JTabbedPane();
	private JLabel recordCountLabel = new JLabel();
	private BGControlPanelPages panelPages = new BGControlPanelPages();

	private StatusControlPanel statusControlPanel = new StatusControlPanel();

	private BGDataSourceTableModel statusTableModel = new BGDataSourceTableModel( "ContractObjectStatus" );
	private StatusLogPanel statusLogPanel = new StatusLogPanel();
	private int objectId = -1;
	private List<Status> statusList = new ArrayList<>();
	private ContractStatusService contractStatusService = null;

	protected void jbInit()
			throws Exception
	{
		tabbedPane.add( getStatusPanel(), "Статус" );
		tabbedPane.add( statusLogPanel, "Лог изменения" );
		tabbedPane.addChangeListener( e -> performAction( "refresh" ) );

		setLayout( new GridBagLayout() );
		add( tabbedPane, new GridBagConstraints( 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets( 0, 0, 0, 0 ), 0, 0 ) );
	}

	private JPanel getStatusPanel()
	{
		final JPanel panel = new JPanel( new GridBagLayout() );

		panel.add( getStatusFilterPanel(),
				new GridBagConstraints( 0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
						new Insets( 5, 5, 0, 5 ), 0, 0 ) );

		panel.add( new JScrollPane( new BGUTable( statusTableModel ) ),
				new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.CENTER,
						GridBagConstraints.BOTH, new Insets( 5, 0, 0, 0 ), 0, 0 ) );

		return panel;
	}

	private JPanel getStatusFilterPanel()
	{
		statusControlPanel.addActionListener( e ->
		{
			// Goes back to page 1 so the refresh that follows the change shows the first page of
			// records.
			panelPages.setPageIndex( 1 );
			changeStatus();
		} );

		panelPages.addToHandler( event -> performAction( "refresh" ) );

		final JPanel panel = new JPanel( new GridBagLayout() );
		panel.add( statusControlPanel,
				new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL, new Insets( 5, 5, 0, 5 ), 0, 0 ) );

		panel.add( recordCountLabel,
				new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 1, 0, GridBagConstraints.EAST,
						GridBagConstraints.NONE, new Insets( 5, 5, 0, 15 ), 0, 0 ) );

		panel.add( panelPages,
				new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL, new Insets( 5, 5, 0, 5 ), 0, 0 ) );

		return panel;
	}

	private void changeStatus()
	{
		// A start date is required; an open end date is allowed and is passed on as null.
		if( statusControlPanel.getDateFrom() == null )
		{
			ClientUtils.showErrorMessageDialog( "Укажите начало периода" );

			return;
		}

		final ContractStatus contractStatus = new ContractStatus().setContractId( getContext().getContractId() )
				.setObjectId( objectId ).setStatus( statusControlPanel.getStatusId() )
				.setDateFrom( statusControlPanel.getDateFrom() ).setDateTo( statusControlPanel.getDateTo() )
				.setComment( statusControlPanel.getComment() );

		ClientStatusUtil.changeStatusOnServer( this, getContext(), contractStatus );

		performAction( "refresh" );
		// firePropertyChange skips events whose old and new values are equal, so the fixed old
		// value -2 makes the event fire for any other status id.
		firePropertyChange( "statusUpdate", -2, statusControlPanel.getStatusId() );
	}

	@Override
	protected void initActions()
	{
		new BGActionRefresh( this, e ->
		{
			// Tab 0 is the status table; any other tab refreshes the change log for the current
			// object.
			if( tabbedPane.getSelectedIndex() == 0 )
			{
				if( !initStatusControl )
				{
					Async.ofWithTry( () ->
					{
						// A synthetic entry with id -1 and the title "Статус договора" is placed
						// first in the choices, ahead of the statuses from getStatusList(true).
						Status contractStatus = new Status();
						contractStatus.setId( -1 );
						contractStatus.setTitle( "Статус договора" );
						List<Status> manualStatusList = getContractStatusService().getStatusList( true );
						manualStatusList.add( 0, contractStatus );
						statusControlPanel.setStatusList( manualStatusList );
					} );

					initStatusControl = true;
				}

				Async.ofWithTry( () ->
				{
					// Filters rows by objectId and requests the page currently selected in
					// panelPages; loadData also updates the pager and the record count label.
					BGUTableParams tableParams = new BGUTableParams( getContext().getContractId() )
							.addParam( "objectId", objectId ).setPage( panelPages.getPage() );

					statusTableModel.loadData( getKernelContext(), tableParams, panelPages, recordCountLabel );
				} );
			}
			else
			{
				statusLogPanel.setObjectId( objectId );
				statusLogPanel.performAction( "refresh" );
			}
		} );
	}

	public void setObjectId( int objectId )
	{
		this.objectId = objectId;
		performAction( "refresh" );
	}

	public void setStatusList( List<Status> statusList )
	{
		this.statusList = statusList;
	}

	private ContractStatusService getContractStatusService()
	{
		// orElse evaluates its argument eagerly, so every call fetches the service again and
		// stores it, even when the field is already set.
		return Optional.ofNullable( contractStatusService ).orElse(
				contractStatusService = getWebService( ContractStatusService.class, 0 ) );
	}

	class StatusTableModel
			extends BGTableModel<ContractStatus>
	{
		public StatusTableModel()
		{
			super( StatusTableModel.class.getName(), ContractStatus.class, false );
		}

		@Override
		protected void initColumns()
		{
			addColumnId();
			addColumn( "Период", 100, 200, 200, "period", false, HorizontalAlignmentTableCellRenderer.CENTER() );
			addColumn( "Статус", 100, 200, 300, "status", false, HorizontalAlignmentTableCellRenderer.CENTER() );
			addColumn( "Комментарий", -1, -1, -1, "comment", false, HorizontalAlignmentTableCellRenderer.LEFT() );
		}

		@Override
		public Object getValueAt( ContractStatus val, int column )
				throws Exception
		{
			String identifier = getIdentifier( column );

			// Looks up the status id in statusList set through setStatusList. A record with id 0
			// gets the suffix " [дог.]", and an id not in the list is shown as "??? [#id]", e.g.
			// "??? [#7]".
			if( "status".equals( identifier ) )
			{
				return statusList.stream().filter( status -> status.getId() == val.getStatus() )
						.map( status -> status.getGuiTitle() + ( val.getId() == 0 ? " [дог.]" : "" ) ).findFirst()
						.orElse( "??? [#" + val.getStatus() + "]" );
			}
			else if( "period".equals( identifier ) )
			{
				// Combines both dates into a single Period for the period column.
				return new Period( val.getDateFrom(), val.getDateTo() );
			}

			return super.getValueAt( val, column );
		}
	}
}
