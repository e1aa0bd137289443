/*
 * Swing panel that keeps a tariff option's activation modes in a single-selection table. setData
 * loads a copy of the given list and getData returns a copy of the current rows. The Add, Edit and
 * Delete buttons call performAction with the names that initActions registers. Add and Edit open
 * ModeEditor, a dialog that writes its fields into the mode object; on apply it either appends a
 * new row or refreshes the table, because an edited row is already the object it changed. The id
 * arrays below hold the same codes as the int mode fields of TariffOptionActivateMode.
 */
package ru.seltevo.bgbilling.kernel.tariff.option.client;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;

import ru.seltevo.bgbilling.client.common.BGControlPanelPeriodNoB;
import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.DecimalTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ChargeType;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.TariffOptionActivateMode;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.IdTitle;

/**
 * Режимы активации тарифной опции: название, стоимость (тип расхода и сумма), длительность и
 * правила деактивации, реактивации и удаления; изменения хранятся в списке до сохранения опции.
 */
public class TariffOptionActivateModesEditor
	extends BGUPanel
{
	/**
	 * These ids are the periodMode codes. Both the Длительность column and the dialog's combo box
	 * read this array.
	 */
	private static final IdTitle[] PERIOD_MODES = { new IdTitle( 0, "бессрочно" ), new IdTitle( 1, "дни" ), new IdTitle( 2, "месяцы" ),
		new IdTitle( 3, "до конца месяца" ), new IdTitle( 4, "часы" ) };
	private static final IdTitle[] ALLOW_MODES = { new IdTitle( 0, "запрещено" ), new IdTitle( 1, "разрешено" ) };
	private static final IdTitle[] DELETE_MODES = { new IdTitle( 0, "запрещено" ), new IdTitle( 1, "разрешено" ),
		new IdTitle( 2, "только до начала действия" ) };
	/**
	 * 0 keeps the activation charge when an option is deleted, and 1 deletes it along with the
	 * option.
	 */
	private static final IdTitle[] DELETE_CHARGE_MODES = { new IdTitle( 0, "оставить расход" ), new IdTitle( 1, "удалить расход" ) };

	/**
	 * Columns are bound by identifier. The "period" column is built in getValue below, and every
	 * other column falls through to the base model.
	 */
	private BGTableModel<TariffOptionActivateMode> tableModel = new BGTableModel<TariffOptionActivateMode>( TariffOptionActivateModesEditor.class.getName() )
	{
		@Override
		protected void initColumns()
		{
			addColumn( "Режим", -1, 200, -1, "title", false, HorizontalAlignmentTableCellRenderer.LEFT() );
			addColumn( "Тип расхода", -1, 150, -1, "chargeTypeTitle", false, HorizontalAlignmentTableCellRenderer.LEFT() );
			addColumn( "Сумма", 80, 100, 120, "chargeSumma", false, DecimalTableCellRenderer.DEFAULT() );
			addColumn( "Длительность", 100, 150, 200, "period", false, HorizontalAlignmentTableCellRenderer.CENTER() );
		}

		@Override
		public Object getValue( TariffOptionActivateMode mode, int column )
			throws Exception
		{
			if( "period".equals( getIdentifier( column ) ) )
			{
				String unit = title( PERIOD_MODES, mode.getPeriodMode() );
				// Modes 0 and 3 have no count, so only the unit is shown. For example, periodMode
				// 2 with periodCol 3 gives "3 месяцы", while periodMode 3 gives "до конца месяца".
				return mode.getPeriodMode() == 0 || mode.getPeriodMode() == 3 ? unit : mode.getPeriodCol() + " " + unit;
			}
			return super.getValue( mode, column );
		}
	};
	private BGUTable table = new BGUTable( tableModel );

	/**
	 * Linear lookup by id. An id missing from the array comes back as its digits, so mode 7 with
	 * count 5 would show "5 7".
	 */
	private static String title( IdTitle[] items, int id )
	{
		for( IdTitle item : items )
		{
			if( item.getId() == id )
			{
				return item.getTitle();
			}
		}
		return String.valueOf( id );
	}

	@Override
	protected void jbInit()
	{
		table.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
		// Passes the same "item.edit" action name that the Edit button triggers.
		BGSwingUtilites.handleEdit( table, this, "item.edit" );

		JButton add = new JButton( "Добавить" );
		add.addActionListener( e -> performAction( "item.add" ) );
		JButton edit = new JButton( "Изменить" );
		edit.addActionListener( e -> performAction( "item.edit" ) );
		JButton delete = new JButton( "Удалить" );
		delete.addActionListener( e -> performAction( "item.delete" ) );
		JPanel buttons = new JPanel( new FlowLayout( FlowLayout.LEFT ) );
		buttons.add( add );
		buttons.add( edit );
		buttons.add( delete );

		setLayout( new BorderLayout() );
		add( buttons, BorderLayout.NORTH );
		add( new JScrollPane( table ), BorderLayout.CENTER );
	}

	@Override
	protected void initActions()
	{
		// The new mode gets no row here. ModeEditor.doApply adds it only when the dialog is
		// applied.
		new BGActionItemAdd( this, e -> new ModeEditor( new TariffOptionActivateMode(), true ).open() );
		new BGActionItemEdit( this, e -> {
			TariffOptionActivateMode mode = tableModel.getSelectedRow();
			if( mode == null )
			{
				ClientUtils.showErrorMessageDialog( "Выберите режим активации" );
				return;
			}
			// The selected row object itself goes to the dialog, so applying changes it in place.
			new ModeEditor( mode, false ).open();
		} );
		new BGActionItemDelete( this, e -> {
			TariffOptionActivateMode mode = tableModel.getSelectedRow();
			// With no row selected, delete does nothing, while edit shows an error.
			if( mode != null && ClientUtils.confirmDelete( mode.getTitle() ) )
			{
				tableModel.deleteRow( mode );
			}
		} );
	}

	public void setData( List<TariffOptionActivateMode> modes )
	{
		ensureBuilt();
		// The list is copied, so later row additions and deletions don't change the caller's list.
		// A null list loads as an empty table.
		tableModel.setData( modes == null ? new ArrayList<>() : new ArrayList<>( modes ) );
	}

	public List<TariffOptionActivateMode> getData()
	{
		// Only the list is new; the mode objects inside it are the same ones the table holds.
		return new ArrayList<>( tableModel.getRows() );
	}

	private class ModeEditor
		extends BGEditorDialog<TariffOptionActivateMode>
	{
		private final boolean isNew;
		private JTextField title = new JTextField( 30 );
		private JComboBox<ChargeType> chargeType = new JComboBox<>();
		private JTextField summa = new JTextField( 10 );
		private JComboBox<IdTitle> periodMode = new JComboBox<>( PERIOD_MODES );
		/**
		 * The spinner starts at 1 and accepts 0 to 100000 in steps of 1.
		 */
		private JSpinner periodCol = new JSpinner( new SpinnerNumberModel( 1, 0, 100000, 1 ) );
		private JComboBox<IdTitle> deactivationMode = new JComboBox<>( ALLOW_MODES );
		private JComboBox<IdTitle> reactivationMode = new JComboBox<>( ALLOW_MODES );
		private JComboBox<IdTitle> deleteMode = new JComboBox<>( DELETE_MODES );
		private JComboBox<IdTitle> deleteChargeMode = new JComboBox<>( DELETE_CHARGE_MODES );
		private BGControlPanelPeriodNoB period = new BGControlPanelPeriodNoB();

		ModeEditor( TariffOptionActivateMode data, boolean isNew )
		{
			super( "Режим активации", data, TariffOptionActivateModesEditor.this.getContext() );
			this.isNew = isNew;
		}

		/**
		 * If no item matches, the selection stays where it was, which is the first item for a
		 * freshly built box. For example, periodMode 9 shows "бессрочно", and on apply it is saved
		 * as 0.
		 */
		private void select( JComboBox<IdTitle> box, int id )
		{
			for( int i = 0; i < box.getItemCount(); i++ )
			{
				if( box.getItemAt( i ).getId() == id )
				{
					box.setSelectedIndex( i );
				}
			}
		}

		@Override
		public void doDialogPanel()
		{
			// A null first entry stands for "no charge type". Apply turns it into id 0 and an
			// empty title.
			chargeType.addItem( null );
			tryCall( () -> {
				for( ChargeType type : getContext().getDirectory( ChargeType.class, 0 ).directoryItems() )
				{
					chargeType.addItem( type );
					// When no loaded type has the mode's chargeTypeId, the null entry stays
					// selected.
					if( type.getId() == data.getChargeTypeId() )
					{
						chargeType.setSelectedItem( type );
					}
				}
			} );
			title.setText( Utils.maskNull( data.getTitle() ) );
			// toPlainString keeps a value such as 1E+2 shown as 100. A null sum shows as "0".
			summa.setText( data.getChargeSumma() != null ? data.getChargeSumma().toPlainString() : "0" );
			select( periodMode, data.getPeriodMode() );
			periodCol.setValue( data.getPeriodCol() );
			select( deactivationMode, data.getDeactivationMode() );
			select( reactivationMode, data.getReactivationMode() );
			select( deleteMode, data.getDeleteMode() );
			select( deleteChargeMode, data.getDeleteChargeMode() );
			period.setDateFrom( data.getDateFrom() );
			period.setDateTo( data.getDateTo() );

			addFieldH( "Название:", title );
			addFieldH( "Тип расхода:", chargeType );
			addFieldH( "Сумма:", summa );
			addFieldH( "Длительность:", periodMode );
			addFieldH( "Количество:", periodCol );
			addFieldH( "Деактивация:", deactivationMode );
			addFieldH( "Реактивация:", reactivationMode );
			addFieldH( "Удаление:", deleteMode );
			addFieldH( "Расход при удалении:", deleteChargeMode );
			addFieldH( "Период действия режима:", period );
		}

		@Override
		public boolean doApply()
		{
			// The title is required. It is checked here for blankness and stored trimmed below.
			if( title.getText().isBlank() )
			{
				ClientUtils.showErrorMessageDialog( "Введите название режима" );
				return false;
			}
			BigDecimal sum;
			try
			{
				// A comma is accepted as the decimal separator, so "12,50" becomes 12.50. Empty or
				// non-numeric text fails to parse and keeps the dialog open.
				sum = new BigDecimal( summa.getText().trim().replace( ',', '.' ) );
			}
			catch( NumberFormatException ex )
			{
				ClientUtils.showErrorMessageDialog( "Неверная сумма" );
				return false;
			}
			ChargeType type = (ChargeType)chargeType.getSelectedItem();
			data.setTitle( title.getText().trim() );
			data.setChargeTypeId( type != null ? type.getId() : 0 );
			data.setChargeTypeTitle( type != null ? type.getTitle() : "" );
			data.setChargeSumma( sum );
			data.setPeriodMode( ((IdTitle)periodMode.getSelectedItem()).getId() );
			// The cast holds because a SpinnerNumberModel built from int arguments keeps Integer
			// values.
			data.setPeriodCol( (Integer)periodCol.getValue() );
			data.setDeactivationMode( ((IdTitle)deactivationMode.getSelectedItem()).getId() );
			data.setReactivationMode( ((IdTitle)reactivationMode.getSelectedItem()).getId() );
			data.setDeleteMode( ((IdTitle)deleteMode.getSelectedItem()).getId() );
			data.setDeleteChargeMode( ((IdTitle)deleteChargeMode.getSelectedItem()).getId() );
			data.setDateFrom( period.getDateFrom() );
			data.setDateTo( period.getDateTo() );
			// A new mode is appended once, here. An edited mode is already a row, so the table
			// only needs to repaint.
			if( isNew )
			{
				tableModel.addRow( data );
			}
			else
			{
				tableModel.fireTableDataChanged();
			}
			return true;
		}
	}
}
