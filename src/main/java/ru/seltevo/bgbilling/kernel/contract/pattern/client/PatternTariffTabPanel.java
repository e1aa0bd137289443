/*
 * Provides the contract-pattern tab where a user picks one default tariff group and a list of
 * tariff plans, each with a position, a group and a start/end period rule. Each plan is stored in
 * the pattern as a colon-separated string "id:position:groupId:modeFrom:valueFrom:modeTo:valueTo".
 * setPatternData parses these strings into RowData rows, and setRequestData builds them back into
 * the "tariff" request attribute, with the checked groups going into "tgid". TariffEditor changes
 * one RowData in place, or adds it to the table on first apply. TariffModel turns group ids into
 * titles and works out each row's period from today's date every time the row is drawn.
 */
package ru.seltevo.bgbilling.kernel.contract.pattern.client;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.common.BGDialogToolBar;
import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.DecimalTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.RadioButtonTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractPattern;
import ru.seltevo.bgbilling.kernel.contract.pattern.client.table.PatternTable;
import ru.seltevo.bgbilling.kernel.contract.pattern.client.table.PatternTableModelItem;
import ru.seltevo.bgbilling.kernel.contract.pattern.common.bean.RowData;
import ru.seltevo.bgbilling.kernel.contract.pattern.common.dto.PatternData;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffGroup;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffPlan;
import ru.seltevo.bgbilling.kernel.tariff.common.service.TariffService;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.list.BGUList;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Period;

public class PatternTariffTabPanel
	extends PatternBaseTabPanel
{
	/**
	 * Request attribute name that carries the joined tariff strings built in setRequestData.
	 */
	private static final String TARIFF = "tariff";

	private TariffService tariffService = null;

	/**
	 * Built while the outer panel's fields are set up, so the TariffModel constructor loads the
	 * tariff group directory before this class's constructor body runs.
	 */
	private TariffModel tariffTableModel = new TariffModel( TariffModel.class.getName() );
	private BGUTable tariffTable = new BGUTable( tariffTableModel );
		
	private TariffGroupModel tariffGroupTableModel = new TariffGroupModel( TariffGroupModel.class.getName() );
	private PatternTable tariffGroupTable = new PatternTable( tariffGroupTableModel );


	/**
	 * Start-rule options; the key is stored as the fourth field of a tariff string and passed to
	 * TimeUtils.getPeriodFrom. The first entry is what the editor shows when a row's key matches
	 * none of these.
	 */
	private List<KeyValue> tariffPeriodModeFrom = Arrays.asList(
		new KeyValue( "currentDate", "С текущей даты" ),
		new KeyValue( "nextDate", "Со следующего дня" ),
		new KeyValue( "nextWeek", "С следующего понедельника" ),
		new KeyValue( "nextMonth", "С 1 числа следующего месяца" ),
		new KeyValue( "nextYear", "С 1 числа следующего года" ),
		new KeyValue( "plusDay", "Текущая дата плюс дней:" ),
		new KeyValue( "plusMonth", "Текущая дата плюс месяцев:" ),
		new KeyValue( "plusMonth1", "Текущая дата плюс месяцев (с начала):" ),
		new KeyValue( "plusYear", "Текущая дата плюс год:" ),
		new KeyValue( "plusYear1", "Текущая дата плюс год (с начала):" ) );

	/**
	 * End-rule options; the key is the sixth field of a tariff string and goes to
	 * TimeUtils.getPeriodTo. "unlim" comes first, so the editor falls back to it for an unknown
	 * key, and it is also the default for short strings.
	 */
	private List<KeyValue> tariffPeriodModeTo = Arrays.asList(
		new KeyValue( "unlim", "бессрочно" ),
		new KeyValue( "currentDate", "До начала" ),
		new KeyValue( "nextDate", "До следующего дня" ),
		new KeyValue( "endWeek", "До воскресенья" ),
		new KeyValue( "endMonth", "До конца месяца" ),
		new KeyValue( "endYear", "До конца года" ),
		new KeyValue( "plusDay", "Начало плюс дней:" ),
		new KeyValue( "plusMonth", "Начало плюс месяцев:" ),
		new KeyValue( "plusMonth31", "Начало плюс месяцев (до конца):" ),
		new KeyValue( "plusYear", "Начало плюс год:" ),
		new KeyValue( "plusYear31", "Начало плюс год (до конца):" ) );

	public PatternTariffTabPanel( Document moduleDoc )
	{
		setLayout( new GridBagLayout() );

		// The group panel stretches only across (weighty 0), so all extra height goes to the
		// tariff panel added below it.
		add( getTariffGroupPanel(), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1,
			1.0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

		add( getTariffPanel(), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1,
			1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
	}

	private TariffService getTariffService()
	{
		return Optional.ofNullable( tariffService )
			.orElse( tariffService = getContext().getPort( TariffService.class ) );
	}

	private JPanel getTariffGroupPanel()
	{
		setMouseListener( tariffGroupTable, 0 );

		JPanel panel = new JPanel( new GridBagLayout() );

		panel.add( new JLabel( "Группа тарифов по умолчанию:" ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1,
			0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 5, 0, 0 ), 0, 0 ) );

		panel.add( BGSwingUtilites.wrapScrollPane( tariffGroupTable, 500, 200 ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1,
			1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 0, 0, 0 ), 0, 0 ) );

		return panel;
	}

	private JPanel getTariffPanel()
	{
		tariffTable.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );

		// Uses the same defaults as a short stored string: position "0" and group -1, the "По
		// умолчанию" entry. The row is not in the table yet; TariffEditor.doApply adds it when its
		// id is still 0.
		Action newAction = new AbstractAction( "new", ClientUtils.getIcon( "item_add" ) )
		{
			@Override
			public void actionPerformed( ActionEvent e )
			{
				RowData rowData = new RowData();
				rowData.setPosition( "0" );
				rowData.setGroupId( -1 );

				new TariffEditor( "Добавление тарифа", rowData ).open();
			}
		};
		
		// Opens the editor on the selected RowData itself, so applying changes that row directly;
		// with nothing selected, only an error dialog appears.
		Action editAction = new AbstractAction( "edit", ClientUtils.getIcon( "item_edit" ) )
		{
			@Override
			public void actionPerformed( ActionEvent e )
			{
				tariffTableModel.optSelectedRow()
					.ifPresentOrElse( rowData -> new TariffEditor( "Редактирование тарифа", rowData ).open(),
							() -> ClientUtils.showErrorMessageDialog( "Выберите тариф для редактироваия" ) );
			}
		};

		// With no row selected, nothing happens. Otherwise the row is removed only when the user
		// answers YES; No, Cancel or closing the dialog keeps it.
		Action deleteAction = new AbstractAction( "delete", ClientUtils.getIcon( "item_delete" ) )
		{
			@Override
			public void actionPerformed( ActionEvent e )
			{
				RowData rowData = tariffTableModel.getSelectedRow();
				if( rowData != null )
				{
					if( JOptionPane.showConfirmDialog( JOptionPane.getRootFrame(), "Удалить выбранные записи?" ) == JOptionPane.YES_OPTION )
					{
						tariffTableModel.deleteRow( rowData );
					}
				}
			}
		};

		BGDialogToolBar tariffToolBar = new BGDialogToolBar();
		tariffToolBar.add( newAction );
		tariffToolBar.add( editAction );
		tariffToolBar.add( deleteAction );
		tariffToolBar.compact();

		setMouseListener( tariffTable, 0 );

		JPanel topPanle = new JPanel( new GridBagLayout() );
		topPanle.add( new JLabel( "Тарифы:" ), new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 5, 0, 0 ), 0, 0 ) );
		topPanle.add( tariffToolBar, new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 15, 0, 0 ), 0, 0 ) );

		JPanel panel = new JPanel( new GridBagLayout() );
		panel.add( topPanle, new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1,
				0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 5, 0, 0 ), 0, 0 ) );

		panel.add( new JScrollPane( tariffTable ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1,
				1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 0, 0, 0 ), 0, 0 ) );

		return panel;
	}

	@Override
	public void setData( PatternData patternData )
	{
		// Only fills the group list; which group is checked is set later by setPatternData or
		// resetData.
		tariffGroupTableModel.setData( patternData.getTariffGroupList().stream()
				.map( item -> new PatternTableModelItem( item ) )
				.toList() );
	}

	/**
	 * Turns each stored plan string into a table row, then checks the pattern's default group in
	 * the group table.
	 */
	@Override
	public void setPatternData( ContractPattern contractPattern )
	{
		List<RowData> currentRariffRowData = new ArrayList<>();

		tryCall( () -> {
				Directory<TariffPlan> tariffPalnDirectory = getDirectory( TariffPlan.class );

				for( String tariff : contractPattern.getTariffPlanList() )
				{
					String[] parts = tariff.split( ":" );
					int tariffId = Utils.parseInt( parts[0] );
					TariffPlan tariffPlan = tariffPalnDirectory.getDirectoryItem( tariffId );
					// A plan id missing from the tariff plan directory is skipped, so that entry
					// is lost from the table and from the next save.
					if( tariffPlan == null )
						continue;

					// Pads short strings to all seven fields: "5" becomes
					// "5:0:-1:currentDate:0:unlim:0" and "5:3" becomes
					// "5:3:-1:currentDate:0:unlim:0". A string with three to six fields is not
					// padded; for those, the defaults given to getInt and getString fill the
					// missing trailing fields.
					if( parts.length < 2 )
						tariff = tariff + ":0:-1:currentDate:0:unlim:0";
					else if( parts.length < 3 )
						tariff = tariff + ":-1:currentDate:0:unlim:0";

					// Splits again so that the padded fields can be read by index.
					parts = tariff.split( ":" );

					RowData rowData = new RowData()
						.setId( tariffId )
						.setGroupId( getInt( parts, 2, -1 ) )
						.setPosition( String.valueOf( getInt( parts, 1, 0 ) ) )
						.setTitle( tariffPlan.getTitle() )
						.setPeriodModeFrom( getString( parts, 3, "currentDate" ) )
						.setPeriodValueFrom( getInt( parts, 4, 0 ) )
						.setPeriodModeTo( getString( parts, 5, "unlim" ) )
						.setPeriodValueTo( getInt( parts, 6, 0 ) );

					currentRariffRowData.add( rowData );
				}
		} );

		tariffTableModel.setData( currentRariffRowData );

		List<Integer> tariffGroupList = contractPattern.getTariffGroupList();
		// Only the first stored group id is used. An empty list picks id 0, the "not set" value.
		int tarifGroupId = tariffGroupList.size() > 0 ? tariffGroupList.get( 0 ) : 0;
		// Sets every row's flag, so only the row or rows whose id matches stay checked; if no row
		// matches, none is checked.
		tariffGroupTableModel.getRows().stream()
			.forEach( e -> e.setSelected( e.getId() == tarifGroupId ) );
	}

	/**
	 * The default is used only when the field is absent. A field that is present is always passed
	 * to Utils.parseInt, even when it is empty.
	 */
	private int getInt( String[] data, int index, int defValue )
	{
		if( data != null && data.length > index )
			return Utils.parseInt( data[index] );

		return defValue;
	}

	/**
	 * Same rule as getInt: the default applies only when the index is past the end of the array.
	 */
	private String getString( String[] data, int index, String defValue )
	{
		if( data != null && data.length > index )
			return data[index];

		return defValue;
	}

	@Override
	public void resetData()
	{
		// Clears all tariff rows and checks the group whose id is 0, matching what setPatternData
		// does with an empty group list.
		tariffTableModel.deleteRows();

		tariffGroupTableModel.getRows().stream()
			.forEach( e -> e.setSelected( e.getId() == 0 ) );
	}

	/**
	 * Writes each row in the same seven-field order that setPatternData reads. For example, id 12,
	 * position "3", group -1, currentDate/0, endMonth/0 gives "12:3:-1:currentDate:0:endMonth:0".
	 * Position goes back through Utils.parseInt, so a stored position is always numeric. Always
	 * returns true.
	 */
	@Override
	public boolean setRequestData( Request request )
	{
		List<String> tariffPlans = new ArrayList<>();

		tariffTableModel.getRows().stream()
			.forEach( rowData -> {
					String tpid = String.valueOf( rowData.getId() );
					tpid = tpid + ":" + Utils.parseInt( rowData.getPosition() );
					tpid = tpid + ":" + rowData.getGroupId();
					tpid = tpid + ":" + rowData.getPeriodModeFrom();
					tpid = tpid + ":" + rowData.getPeriodValueFrom();
					tpid = tpid + ":" + rowData.getPeriodModeTo();
					tpid = tpid + ":" + rowData.getPeriodValueTo();

					tariffPlans.add( tpid );
			} );

		request.setAttribute( TARIFF, Utils.toString( tariffPlans ) );

		// Sends the ids of every checked group row, not just one; setPatternData reads back only
		// the first.
		request.setAttribute( "tgid",
				Utils.toString(
					tariffGroupTableModel.getRows().stream()
						.filter( e -> e.isSelected() )
						.map( item -> item.getId() )
						.toList() ) );

		return true;
	}

	/**
	 * Edits the RowData passed to its constructor directly. The object is shared with the table
	 * when editing, and new when adding.
	 */
	class TariffEditor
		extends BGEditorDialog<RowData>
	{
		private BGUList<IdTitle> tariffs = new BGUList<IdTitle>();
		private BGUComboBox<IdTitle> tariffGroup = new BGUComboBox<IdTitle>();

		private BGUComboBox<KeyValue> periodModeFrom = new BGUComboBox<KeyValue>();
		private BGUComboBox<KeyValue> periodModeTo = new BGUComboBox<KeyValue>();

		private JTextField periodValueFrom = new JTextField( 5 );
		private JTextField periodValueTo = new JTextField( 5 );
		private JTextField position = new JTextField( 5 );

		public TariffEditor( String title, RowData data )
		{
			super( title, data );
		}

		/**
		 * Builds the form, loads the full plan and group lists from TariffService, and then copies
		 * the row's current values into the controls.
		 */
		@Override
		public void doDialogPanel()
		{
			tariffs.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
			JScrollPane scrollPane = new JScrollPane( tariffs );
			scrollPane.setMinimumSize( new Dimension( 500, 250 ) );
			scrollPane.setPreferredSize( new Dimension( 500, 250 ) );

			panel.add( new JLabel( "Тариф:" ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

			panel.add( scrollPane, new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1,
				1.0, 1.0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets( 3, 0, 0, 0 ), 0, 0 ) );

			panel.add( new JLabel( "Период:" ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 10, 0, 0, 0 ), 0, 0 ) );

			panel.add( getPeriodPanel(), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1,
				1.0, 1.0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets( 3, 0, 0, 0 ), 0, 0 ) );

			panel.add( getGroupAndPositionPanel(), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1,
				1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets( 10, 0, 0, 0 ), 0, 0 ) );

			List<IdTitle> tariffData = new ArrayList<>();
			List<IdTitle> tariffGroupItems = new ArrayList<>();

			tryCall( () -> {
				getTariffService().tariffPlanList( new ArrayList<>(), null, null )
					.stream()
					.forEach( g -> tariffData.add( new IdTitle( g.getId(), g.getTitle() ) ) );
				tariffs.setData( tariffData );

				// These two fixed entries come first with ids -1 and 0, the same special ids that
				// TariffModel.getValueAt shows as text. Index 0 (-1) is the fallback selection
				// below.
				tariffGroupItems.add( new IdTitle( -1, "По умолчанию" ) );
				tariffGroupItems.add( new IdTitle( 0, "<не установлена>" ) );

				getTariffService().tariffGroupList()
					.forEach( g -> tariffGroupItems.add( new IdTitle( g.getId(), g.getTitle() ) ) );

				tariffGroup.setData( tariffGroupItems );
			} );

			// If no plans were loaded, the list is left with no selection, so doApply refuses to
			// save until a plan exists and is chosen.
			if( tariffData.isEmpty() )
				tariffs.setSelectedIndex( -1 );
			else
				ClientUtils.setListSelection( tariffs, data.getId(), -1 );

			// A group id not in the combo list, for example a deleted group, shows as "По
			// умолчанию"; saving then stores -1.
			tariffGroup.setSelectedItem(
					tariffGroupItems.stream()
						.filter( item -> item.getId() == data.getGroupId() )
						.findFirst()
						.orElse( tariffGroupItems.get(0) ) );

			position.setText( String.valueOf( data.getPosition() ) );

			// An unknown start-mode key selects the first option, "currentDate", so saving
			// rewrites that row's mode.
			periodModeFrom.setSelectedItem(
					tariffPeriodModeFrom.stream()
						.filter( item -> item.getKey().equals( data.getPeriodModeFrom() ) )
						.findFirst()
						.orElse( tariffPeriodModeFrom.get( 0 ) ) );

			periodValueFrom.setText( String.valueOf( data.getPeriodValueFrom() ) );

			// An unknown end-mode key selects "unlim".
			periodModeTo.setSelectedItem(
					tariffPeriodModeTo.stream()
						.filter( item -> item.getKey().equals( data.getPeriodModeTo() ) )
						.findFirst()
						.orElse( tariffPeriodModeTo.get( 0 ) ) );

			periodValueTo.setText( String.valueOf( data.getPeriodValueTo() ) );

		}
		
		private JPanel getGroupAndPositionPanel()
		{
			position.setHorizontalAlignment( JTextField.CENTER );

			JPanel panel = new JPanel( new GridBagLayout() );

			panel.add( new JLabel( "Группа тарифов:" ), new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

			panel.add( tariffGroup, new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1,
				1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 0, 0 ), 0, 0 ) );

			panel.add( new JLabel( "Позиция:" ), new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 15, 0, 0 ), 0, 0 ) );

			panel.add( position, new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 5, 0, 0 ), 0, 0 ) );

			return panel;
		}

		/**
		 * Lays out a grid of two rows, start and end; each row has a label, the mode combo in
		 * column 1 and its numeric value field in column 2.
		 */
		private JPanel getPeriodPanel()
		{
			periodValueFrom.setHorizontalAlignment( JTextField.CENTER );
			periodValueTo.setHorizontalAlignment( JTextField.CENTER );

			periodModeFrom.setData( tariffPeriodModeFrom );
			periodModeTo.setData( tariffPeriodModeTo );

			JPanel panel = new JPanel( new GridBagLayout() );

			panel.add( new JLabel( "Начало:" ), new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1,
				0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

			panel.add( periodModeFrom, new GridBagConstraints( 1, 0, 1, 1,
				1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 0, 0 ), 0, 0 ) );

			panel.add( periodValueFrom, new GridBagConstraints( 2, 0, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 0, 0 ), 0, 0 ) );

			panel.add( new JLabel( "Окончание:" ), new GridBagConstraints( 0, 1, 1, 1,
				0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

			panel.add( periodModeTo, new GridBagConstraints( 1, 1, 1, 1,
				1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 0, 0 ), 0, 0 ) );

			panel.add( periodValueTo, new GridBagConstraints( 2, 1, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 0, 0 ), 0, 0 ) );

			return panel;
		}

		/**
		 * Checks that a plan is chosen, then writes every control back into the row and refreshes
		 * the table.
		 */
		@Override
		public boolean doApply()
			throws Exception
		{
			IdTitle idTitle = tariffs.getSelectedValue();

			if( idTitle == null )
			{
				ClientUtils.showErrorMessageDialog( "Выберите \"Тариф\"!" );
				return false;
			}

			// dialog add
			if( data.getId() == 0 )
				tariffTableModel.addRow( data );

			data.setId( idTitle.getId() );
			data.setTitle( idTitle.getTitle() );
		 	// Marks the row's value as TRUE; nothing else in this panel reads it.
		 	data.setValue( Boolean.TRUE );
		 	data.setGroupId( tariffGroup.getSelectedItem().getId() );

			// Parses the text and formats it again, so the stored position is always digits before
			// setRequestData parses it a second time.
			data.setPosition( String.valueOf( Utils.parseInt( position.getText() ) ) );

			data.setPeriodModeFrom( periodModeFrom.getSelectedItem().getKey() );
			data.setPeriodValueFrom( Utils.parseInt( periodValueFrom.getText() ) );

			data.setPeriodModeTo( periodModeTo.getSelectedItem().getKey() );
			data.setPeriodValueTo( Utils.parseInt( periodValueTo.getText() ) );

			// Needed because edits change a row object that is already in the table; the model is
			// not told about those changes in any other way.
			tariffTableModel.fireTableDataChanged();

			return true;
		}
	}

	/**
	 * Holds the group rows, where the "selected" column is drawn as a radio button; the tab code
	 * checks one group through setPatternData and resetData.
	 */
	class TariffGroupModel
		extends BGTableModel<PatternTableModelItem>
	{
		public TariffGroupModel( String name )
		{
			super( name );
		}

		@Override
		protected void initColumns()
		{
			addColumnId();

			addColumn( "V", 50, 50, 50, "selected", false, new RadioButtonTableCellRenderer() ); 
			addColumn( "Название", -1, -1, -1, "title", false, HorizontalAlignmentTableCellRenderer.LEFT() );
		}
	}

	/**
	 * Holds the tariff rows and turns the group id and period rule into text for display.
	 */
	class TariffModel
		extends BGTableModel<RowData>
	{
		/**
		 * Loaded once in the constructor and used by getValueAt to look up group titles; it is not
		 * reloaded afterwards.
		 */
		private Directory<TariffGroup> tariffGroupDirectory = null;

		public TariffModel( String name )
		{
			super( name );

			tryCall( () -> tariffGroupDirectory = getDirectory( TariffGroup.class ) );
		}

		@Override
		protected void initColumns()
		{
			addColumnId();
			addColumn( "Позиция", 90, 90, 90, "position", true, DecimalTableCellRenderer.INTEGER() );
			addColumn( "Наименование тарифа", -1, -1, -1, "title", true, HorizontalAlignmentTableCellRenderer.LEFT() );
			addColumn( "Тарифная группа", -1, -1, -1, "groupId", true, HorizontalAlignmentTableCellRenderer.LEFT() );
			addColumn( "Период", Period.class, 200, 200, 200, "period", true );
		}

		/**
		 * Handles two derived columns, "groupId" and "period"; every other column falls back to
		 * the base model.
		 */
		@Override
		public Object getValueAt( RowData rowData, int column )
			throws Exception
		{
			String identifier = getIdentifier( column );

			if( "groupId".equals( identifier ) )
			{
				int groupId = rowData.getGroupId();
				// -1 and 0 are the special ids added first in TariffEditor, so they show the same
				// text as the editor's combo.
				if( groupId == -1 )
					return "По умолчанию";

				if( groupId == 0 )
					return "<не установлена>";

				TariffGroup tariffGroup = tariffGroupDirectory.getDirectoryItem( groupId );

				// An id missing from the directory shows as a marker with the raw id. For example,
				// id 42 shows "<группа не найдена #42>".
				return tariffGroup != null ? tariffGroup.getTitle() : "<группа не найдена #" + groupId + ">";
			}

			if( "period".equals( identifier ) )
			{
				// The start date is worked out from today's date each time the cell is read, so
				// the period shown moves with the calendar.
				LocalDate periodFrom = TimeUtils.getPeriodFrom( LocalDate.now(),
						rowData.getPeriodModeFrom(), rowData.getPeriodValueFrom() );

				// The end date is worked out from the computed start date, not from today. This is
				// why the end rule "currentDate" is labeled "До начала".
				LocalDate periodTo = TimeUtils.getPeriodTo( periodFrom,
						rowData.getPeriodModeTo(), rowData.getPeriodValueTo() );

				return new Period( periodFrom, periodTo );
			}

			return super.getValueAt( rowData, column );
		}
	}
}
