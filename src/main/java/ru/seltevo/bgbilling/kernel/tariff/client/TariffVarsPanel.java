/*
 * Lists and edits the tariff variables that belong to no plan. loadTariffVars fills the table from
 * TariffService. The new and edit actions open one dialog, edit, which validates the input, writes
 * it into the variable, saves it and reloads the list. Delete removes the selected variable by id
 * and reloads. The service is taken from the supplier on each call rather than held.
 */
package ru.seltevo.bgbilling.kernel.tariff.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Collections;
import java.util.function.Supplier;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.common.field.BGTextField;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffVar;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffVarType;
import ru.seltevo.bgbilling.kernel.tariff.common.service.TariffService;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.table.BGTableModel;

/**
 * Глобальные тарифные переменные (не привязанные к тарифному плану, код плана 0).
 */
public class TariffVarsPanel
	extends BGUPanel
{
	/**
	 * Read through get() on every server call, so the panel uses whatever service the supplier
	 * gives at that moment.
	 */
	private final Supplier<TariffService> tariffService;

	private final BGTableModel<TariffVar> model = new BGTableModel<TariffVar>( TariffVarsPanel.class.getName() )
	{
		@Override
		protected void initColumns()
		{
			addColumnId();
			addColumn( "Переменная", -1, 250, -1, "title", false );
			addColumn( "Тип", 100, 150, -1, "type", false );
			addColumn( "Модуль", 50, 80, 100, "moduleId", false );
			addColumn( "По умолчанию", 100, 150, -1, "defaultValue", false );
		}

		@Override
		public Object getValue( TariffVar var, int column )
			throws Exception
		{
			return switch( getIdentifier( column ) )
			{
				// The type column shows the type's title, or empty text when the variable has no
				// type.
				case "type" -> var.getType() != null ? var.getType().getTitle() : "";
				default -> super.getValue( var, column );
			};
		}
	};

	public TariffVarsPanel( ClientContext context, Supplier<TariffService> tariffService )
	{
		super( new GridBagLayout(), context );
		this.tariffService = tariffService;
	}

	@Override
	protected void jbInit()
	{
		BGUTable table = new BGUTable( model );
		table.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
		BGSwingUtilites.handleEdit( table, this, "edit" );
		table.setComponentPopupMenu( getActionsPopupMenu() );
		add( new JScrollPane( table ), new GridBagConstraints( 0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
			GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
	}

	@Override
	protected void initActions()
	{
		new BGActionRefresh( this, e -> loadTariffVars() );
		// New starts from an empty TariffVar, and edit works on a copy, so cancelling or failing
		// validation leaves the row in the table untouched.
		new BGActionNew( this, e -> edit( new TariffVar() ) );
		new BGActionEdit( this, e -> {
			TariffVar var = model.getSelectedRow();
			if( var != null )
			{
				edit( var.copyTariffVar() );
			}
		} );
		new BGActionDelete( this, e -> {
			TariffVar var = model.getSelectedRow();
			// Nothing happens without a selected row or without a Yes in the confirmation.
			if( var != null && JOptionPane.showConfirmDialog( JOptionPane.getRootFrame(), "Удалить переменную \"" + var.getTitle() + "\"?",
				"Удаление", JOptionPane.YES_NO_OPTION ) == JOptionPane.YES_OPTION )
			{
				tariffService.get().tariffVarDelete( var.getId() );
				loadTariffVars();
			}
		} );
	}

	public void loadTariffVars()
	{
		ensureInitialized();
		// Plan id 0 in the filter list matches the plan id 0 that edit writes, so only plan-free
		// variables are listed; the first argument is passed as null.
		tryCall( () -> model.setData( tariffService.get().tariffVars( null, Collections.singletonList( 0 ) ) ) );
	}

	private void edit( TariffVar var )
		throws Exception
	{
		BGTextField title = new BGTextField( var.getTitle() );
		// With no type on the variable, the combo keeps its first value selected, and that value
		// is saved unless the user changes it.
		JComboBox<TariffVarType> type = new JComboBox<>( TariffVarType.values() );
		if( var.getType() != null )
		{
			type.setSelectedItem( var.getType() );
		}
		BGTextField moduleId = new BGTextField( String.valueOf( var.getModuleId() ) );
		BGTextField defaultValue = new BGTextField( var.getDefaultValue() );

		JPanel panel = new JPanel( new GridBagLayout() );
		int y = 0;
		// Each pair is a label and its field; ipadx 200 adds width to every field.
		for( Object[] row : new Object[][] { { "Название:", title }, { "Тип:", type }, { "Код модуля (0 - любой):", moduleId },
			{ "Значение по умолчанию:", defaultValue } } )
		{
			panel.add( new JLabel( (String)row[0] ), new GridBagConstraints( 0, y, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets( 3, 3, 3, 3 ), 0, 0 ) );
			panel.add( (java.awt.Component)row[1], new GridBagConstraints( 1, y++, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets( 3, 0, 3, 3 ), 200, 0 ) );
		}

		// The input is checked only after OK; Cancel or closing the dialog leaves the variable
		// unsaved.
		if( JOptionPane.showConfirmDialog( JOptionPane.getRootFrame(), panel, "Тарифная переменная", JOptionPane.OK_CANCEL_OPTION,
			JOptionPane.PLAIN_MESSAGE ) != JOptionPane.OK_OPTION )
		{
			return;
		}
		// A blank title shows an error and saves nothing; the entered values are not kept.
		if( title.getText().isBlank() )
		{
			ClientUtils.showErrorMessageDialog( "Введите название переменной" );
			return;
		}

		// A module code that is not a number is stored as 0, e.g. "abc" becomes 0. The plan id is
		// forced to 0 on every save, which keeps the variable global.
		var.setTitle( title.getText() )
			.setType( (TariffVarType)type.getSelectedItem() )
			.setModuleId( ru.seltevo.common.Utils.parseInt( moduleId.getText(), 0 ) )
			.setDefaultValue( defaultValue.getText() )
			.setTariffPlanId( 0 );
		tariffService.get().tariffVarUpdate( var );
		loadTariffVars();
	}
}
