/*
 * Lists the tariff variables of one contract tariff and lets the user set the contract's own
 * value. showTariffVariables loads all variables from ContractTariffService into
 * contractTariffVars. doFilterTariffVariables then copies them, or only those with a value, into
 * the table model. The edit action writes one value back and reloads, and contractTariffId carries
 * the current contract tariff from loading to saving.
 */
package ru.seltevo.bgbilling.kernel.tariff.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffVar;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractTariffService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.table.BGTableModel;

/**
 * Тарифные переменные тарифа договора: значение по умолчанию и значение договора; двойной щелчок
 * задаёт значение договора (пустое - по умолчанию).
 */
public class TariffVariablePanel
	extends BGUPanel
{
	/**
	 * Toggling it re-filters the loaded list without a new server call.
	 */
	private JCheckBox onlyRedefined = new JCheckBox( "только переопределенные значения" );

	private BGTableModel<ContractTariffVar> tableModel = new BGTableModel<ContractTariffVar>( TariffVariablePanel.class.getName() )
	{
		@Override
		protected void initColumns()
		{
			addColumn( "Переменная", -1, 250, -1, "title", false, HorizontalAlignmentTableCellRenderer.LEFT() );
			addColumn( "Тип", 100, 120, 150, "type", false, HorizontalAlignmentTableCellRenderer.CENTER() );
			addColumn( "По умолчанию", 100, 150, -1, "defaultValue", false, HorizontalAlignmentTableCellRenderer.RIGHT() );
			addColumn( "Значение договора", 100, 150, -1, "value", false, HorizontalAlignmentTableCellRenderer.RIGHT() );
		}

		@Override
		public Object getValue( ContractTariffVar var, int column )
			throws Exception
		{
			// Title, type and default value come from the nested TariffVar and become empty text
			// when it or its type is null; other columns go to the model's default lookup.
			return switch( getIdentifier( column ) )
			{
				case "title" -> var.getTariffVar() != null ? var.getTariffVar().getTitle() : "";
				case "type" -> var.getTariffVar() != null && var.getTariffVar().getType() != null ? var.getTariffVar().getType().getTitle() : "";
				case "defaultValue" -> var.getTariffVar() != null ? var.getTariffVar().getDefaultValue() : "";
				default -> super.getValue( var, column );
			};
		}
	};

	/**
	 * Все переменные последней загрузки; таблица показывает их с учётом фильтра.
	 */
	private List<ContractTariffVar> contractTariffVars = new ArrayList<>();
	/**
	 * Stays 0 while nothing is loaded or after clearContractTariffVars.
	 */
	private int contractTariffId = 0;

	@Override
	protected void jbInit()
	{
		BGUTable table = new BGUTable( tableModel );
		table.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
		BGSwingUtilites.handleEdit( table, this, "edit" );
		// A ChangeListener also fires on hover and press state changes, so the filter may rerun
		// often; each run only rebuilds the table data from memory.
		onlyRedefined.addChangeListener( e -> doFilterTariffVariables() );

		setLayout( new GridBagLayout() );
		add( onlyRedefined, new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 5, 0, 0 ), 0, 0 ) );
		add( new JScrollPane( table ), new GridBagConstraints( 0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 2, 0, 0, 0 ), 0, 0 ) );
	}

	@Override
	protected void initActions()
	{
		new BGActionEdit( this, e -> {
			ContractTariffVar var = tableModel.getSelectedRow();
			if( var == null )
			{
				ClientUtils.showErrorMessageDialog( "Выберите переменную" );
				return;
			}
			// The dialog starts with the current contract value passed through Utils.maskNull;
			// cancelling returns null and changes nothing.
			Object value = JOptionPane.showInputDialog( JOptionPane.getRootFrame(),
				(var.getTariffVar() != null ? var.getTariffVar().getTitle() : "") + " (пусто - значение по умолчанию)",
				"Значение переменной", JOptionPane.PLAIN_MESSAGE, null, null, Utils.maskNull( var.getValue() ) );
			if( value != null )
			{
				// The contract tariff id is set on the variable before saving, so the update goes
				// to the tariff currently shown.
				var.setContractTariffId( contractTariffId );
				// Input is trimmed, and blank input is stored as null, e.g. " 15 " becomes "15"
				// and "   " becomes null.
				var.setValue( value.toString().trim().isEmpty() ? null : value.toString().trim() );
				getWebService( ContractTariffService.class, 0 ).contractTariffVarUpdate( var );
				// Reloading after the update shows the server's state rather than the edited
				// object.
				showTariffVariables( contractTariffId );
			}
		} );
	}

	/**
	 * Загрузка переменных тарифа договора contractTariffId.
	 */
	public void showTariffVariables( int contractTariffId )
	{
		this.contractTariffId = contractTariffId;
		// The list is replaced only when the service call returns; filtering then runs on
		// whichever list is current.
		tryCall( () -> contractTariffVars = new ArrayList<>( getWebService( ContractTariffService.class, 0 ).contractTariffVars( contractTariffId ) ) );
		doFilterTariffVariables();
	}

	public void clearContractTariffVars()
	{
		// Only the stored data is reset; the table keeps its rows until doFilterTariffVariables
		// runs again.
		contractTariffId = 0;
		contractTariffVars = new ArrayList<>();
	}

	public void doFilterTariffVariables()
	{
		List<ContractTariffVar> data = new ArrayList<>();
		for( ContractTariffVar var : contractTariffVars )
		{
			// With the box unchecked every variable passes; with it checked, only those whose
			// contract value is not blank.
			if( !onlyRedefined.isSelected() || Utils.notBlankString( var.getValue() ) )
			{
				data.add( var );
			}
		}
		tableModel.setData( data );
	}
}
