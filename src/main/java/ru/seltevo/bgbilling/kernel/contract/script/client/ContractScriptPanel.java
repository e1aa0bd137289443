/*
 * Lists the event scripts bound to the current contract, each with a period and a comment, and
 * lets the user add, edit and delete these bindings through the contract script web service. The
 * refresh action loads the bindings by contract id into the table model. The new and edit actions
 * open the nested editor dialog; edit first reloads the record by id. Delete asks for
 * confirmation, removes the binding by id and then refreshes. The editor fills a combo with every
 * event script, writes the chosen script, period and trimmed comment back into the bean, saves it,
 * refreshes this panel and publishes a contract tree update.
 */
package ru.seltevo.bgbilling.kernel.contract.script.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComboBox;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import org.bushe.swing.event.EventBus;

import ru.seltevo.bgbilling.client.common.BGControlPanelPeriodNoB;
import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.PeriodTableCellRenderer;
import ru.seltevo.bgbilling.client.event.UpdateContractTreeEvent;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.script.common.bean.ContractScript;
import ru.seltevo.bgbilling.kernel.contract.script.common.service.ContractScriptService;
import ru.seltevo.bgbilling.kernel.script.common.service.EventScriptService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Period;

/**
 * Скрипты поведения договора: привязка скриптов событий к договору на период.
 */
public class ContractScriptPanel
	extends BGUPanel
{
	/**
	 * Each row is a ContractScript bean. The quoted lower-case names match the bean's script,
	 * period and comment properties, and the period column uses a period renderer.
	 */
	private BGTableModel<ContractScript> tableModel = new BGTableModel<ContractScript>( ContractScriptPanel.class.getName() )
	{
		@Override
		protected void initColumns()
		{
			addColumn( "Скрипт", 150, 250, -1, "script", true, HorizontalAlignmentTableCellRenderer.LEFT() );
			addColumn( "Период", 180, 180, 180, "period", true, new PeriodTableCellRenderer() );
			addColumn( "Комментарий", -1, 300, -1, "comment", false, HorizontalAlignmentTableCellRenderer.LEFT() );
		}
	};
	/**
	 * Edit and delete read their row through tableModel.getSelectedRow rather than through the
	 * table.
	 */
	private BGUTable table = new BGUTable( tableModel );

	public ContractScriptPanel()
	{
		// the contract context is current while the contract tab builds its panels
		super( ClientContext.get() );
	}

	/**
	 * Looks up the service from the panel's context on every call, so no service handle is held
	 * between actions.
	 */
	private ContractScriptService getService()
	{
		return getContext().getWebService( ContractScriptService.class, 0 );
	}

	@Override
	protected void jbInit()
	{
		// With single selection, getSelectedRow names exactly one binding or none, and edit and
		// delete rely on that.
		table.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
		// Ties edit gestures on the table to the action registered under the name "edit" below.
		BGSwingUtilites.handleEdit( table, this, "edit" );
		setLayout( new GridBagLayout() );
		add( new JScrollPane( table ), new GridBagConstraints( 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
	}

	@Override
	protected void initActions()
	{
		// Replaces the whole table content with the server's list for the contract, so local edits
		// are never merged.
		new BGActionRefresh( this, e -> tableModel.setData( getService().contractScriptList( getContractId() ) ) );

		// A new binding starts as an empty bean that carries only the contract id; doApply fills
		// in the rest.
		new BGActionNew( this, e -> new ScriptEditor( new ContractScript().setContractId( getContractId() ) ).open() );

		new BGActionEdit( this, e -> {
			ContractScript script = tableModel.getSelectedRow();
			if( script == null )
			{
				ClientUtils.showErrorMessageDialog( "Выберите скрипт" );
				return;
			}
			// The editor gets a fresh copy from the server, not the table row, so it edits the
			// stored state.
			new ScriptEditor( getService().contractScriptGet( script.getId() ) ).open();
		} );

		new BGActionDelete( this, e -> {
			ContractScript script = tableModel.getSelectedRow();
			// Without a selection, delete does nothing silently, whereas edit shows an error. The
			// confirmation shows the script name.
			if( script != null && ClientUtils.confirmDelete( script.getScript() ) )
			{
				getService().contractScriptDelete( script.getId() );
				// Refreshes so the table no longer shows the deleted row.
				performAction( "refresh" );
			}
		} );
	}

	/**
	 * Dialog over one ContractScript held in the inherited data field. The same dialog serves both
	 * new and loaded beans.
	 */
	private class ScriptEditor
		extends BGEditorDialog<ContractScript>
	{
		private JComboBox<IdTitle> scripts = new JComboBox<>();
		private BGControlPanelPeriodNoB period = new BGControlPanelPeriodNoB();
		private JTextField comment = new JTextField( 40 );

		ScriptEditor( ContractScript data )
		{
			super( "Скрипт договора", data, ContractScriptPanel.this.getContext() );
		}

		@Override
		public void doDialogPanel()
		{
			// Adds every event script to the combo and selects the one whose id equals the bean's
			// scriptId. A JComboBox selects the first item it is given, so a new bean with no
			// matching id shows the first script.
			tryCall( () -> {
				for( IdTitle item : getContext().getWebService( EventScriptService.class, 0 ).getScriptList() )
				{
					scripts.addItem( item );
					if( item.getId() == data.getScriptId() )
					{
						scripts.setSelectedItem( item );
					}
				}
			} );
			// A binding without a period leaves the period panel at its initial dates.
			if( data.getPeriod() != null )
			{
				period.setDateFrom( data.getPeriod().getDateFrom() );
				period.setDateTo( data.getPeriod().getDateTo() );
			}
			comment.setText( Utils.maskNull( data.getComment() ) );

			addFieldV( "Скрипт:", scripts );
			addFieldV( "Период:", period );
			addFieldV( "Комментарий:", comment );
		}

		@Override
		public boolean doApply()
			throws Exception
		{
			// The selection is null only when no scripts were loaded into the combo. Returning
			// false reports that the apply did not happen.
			IdTitle script = (IdTitle)scripts.getSelectedItem();
			if( script == null )
			{
				ClientUtils.showErrorMessageDialog( "Выберите скрипт" );
				return false;
			}
			// Sets the contract id again from the panel, so the saved binding always belongs to
			// the open contract.
			data.setContractId( ContractScriptPanel.this.getContractId() );
			data.setScriptId( script.getId() );
			data.setPeriod( new Period( period.getDateFrom(), period.getDateTo() ) );
			data.setComment( comment.getText().trim() );
			// Saves first. The panel then reloads, and the tree event tells other views that the
			// contract, identified by its id, has changed.
			getService().contractScriptUpdate( data );
			ContractScriptPanel.this.performAction( "refresh" );
			EventBus.publish( new UpdateContractTreeEvent( 0, data.getContractId() ) );
			return true;
		}
	}
}
