/*
 * Panel listing the items of the range group selected in serviceConfig's table, as they stand on
 * the date picked in the header. setData remembers the group, loads its items and opens the panel;
 * changing the date, adding, editing, deleting and importing each call the range map service and
 * then reload the table through loadItems. The group is held in rangeMap, and loadItems does
 * nothing while it is null.
 */
package ru.seltevo.bgbilling.kernel.base.phone.client;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import ru.seltevo.bgbilling.client.common.BGControlPanelDate;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.field.BGTextField;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.base.phone.common.bean.RangeMap;
import ru.seltevo.bgbilling.kernel.base.phone.common.bean.RangeMapItem;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.table.BGTableModel;

/**
 * Диапазоны выбранной группы диапазонов (на дату): добавление, правка, удаление, импорт.
 */
public class RangeMapTreeEditor
	extends BGUPanel
{
	/**
	 * One pattern both formats dates into the edit fields and parses them back, so unchanged text
	 * survives a save.
	 */
	private static final String DATE_FORMAT = "dd.MM.yyyy";

	private final ServiceConfigRangeMap serviceConfig;

	/**
	 * Null until setData picks a group; every service call here uses its id.
	 */
	private RangeMap rangeMap;

	/**
	 * Picks the date the list is loaded for; see the listener added in jbInit.
	 */
	private final BGControlPanelDate date = new BGControlPanelDate();

	private final JLabel title = new JLabel();

	private final BGTableModel<RangeMapItem> model = new BGTableModel<RangeMapItem>( "rangeMapItem" )
	{
		@Override
		protected void initColumns()
		{
			addColumnId();
			addColumn( "С", -1, 120, -1, "rangeFrom", true );
			addColumn( "По", -1, 120, -1, "rangeTo", true );
			addColumn( "Название", -1, 200, -1, "title", true );
			addColumn( "Дата с", -1, 90, -1, "dateFrom", true );
			addColumn( "Дата по", -1, 90, -1, "dateTo", true );
			addColumn( "Комментарий", -1, 200, -1, "comment", false );
		}
	};

	public RangeMapTreeEditor( ServiceConfigRangeMap serviceConfig )
	{
		super( new GridBagLayout() );
		this.serviceConfig = serviceConfig;
		setName( "tree" );
		build();
	}

	@Override
	protected void jbInit()
	{
		BGUTable table = new BGUTable( model );
		table.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
		// Links the table to the action named "item.edit", the same action that BGActionItemEdit
		// sets up.
		BGSwingUtilites.handleEdit( table, this, "item.edit" );
		table.setComponentPopupMenu( getActionsPopupMenu() );

		// The list opens on today's date, and each later date change reloads it.
		date.setDate( new Date() );
		date.addActionListener( e -> loadItems() );

		JPanel top = new JPanel( new GridBagLayout() );
		top.add( title, new GridBagConstraints( 0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
			new Insets( 0, 3, 0, 3 ), 0, 0 ) );
		top.add( new JLabel( "На дату:" ), new GridBagConstraints( 1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
			new Insets( 0, 3, 0, 3 ), 0, 0 ) );
		top.add( date, new GridBagConstraints( 2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
			new Insets( 0, 0, 0, 3 ), 0, 0 ) );

		setBorder( new BGTitleBorder( " Диапазоны " ) );
		add( top, new GridBagConstraints( 0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
			new Insets( 3, 3, 3, 3 ), 0, 0 ) );
		add( new JScrollPane( table ), new GridBagConstraints( 0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
			new Insets( 0, 3, 3, 3 ), 0, 0 ) );
	}

	@Override
	protected void initActions()
	{
		new DefaultAction( this, "ok", "OK" )
		{
			@Override
			public void actionPerformedImpl( ActionEvent e )
			{
				performActionClose();
			}
		};

		// Adding opens the same dialog on an empty item, so a new item goes through
		// rangeMapItemUpdate exactly like an edited one.
		new BGActionItemAdd( this, e -> editItem( new RangeMapItem() ) );

		new BGActionItemEdit( this, e -> {
			RangeMapItem item = model.getSelectedRow();
			if( item != null )
			{
				editItem( item );
			}
		} );

		new BGActionItemDelete( this, e -> {
			RangeMapItem item = model.getSelectedRow();
			if( item != null && BGSwingUtilites.confirmDelete( "диапазон" ) )
			{
				// Deletes by the group id and the item id, then reloads so the row disappears.
				serviceConfig.rangeMapService.rangeMapItemDelete( rangeMap.getId(), item.getId() );
				loadItems();
			}
		} );

		// Import sends the prefix, the "update existing" flag and the pasted text to the service
		// as typed, then reloads the list for the chosen date.
		new BGAction( this, "import", "Импорт", ClientUtils.getIcon( "import" ), e -> {
			BGTextField prefix = new BGTextField();
			javax.swing.JTextArea data = new javax.swing.JTextArea( 15, 40 );
			javax.swing.JCheckBox update = new javax.swing.JCheckBox( "обновить существующие" );
			JPanel panel = new JPanel( new GridBagLayout() );
			addRow( panel, 0, "Префикс:", prefix );
			addRow( panel, 1, "", update );
			addRow( panel, 2, "Данные:", new JScrollPane( data ) );
			if( JOptionPane.showConfirmDialog( JOptionPane.getRootFrame(), panel, "Импорт диапазонов", JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE ) == JOptionPane.OK_OPTION )
			{
				serviceConfig.rangeMapService.rangeMapImport( rangeMap.getId(), update.isSelected(), prefix.getText(), data.getText() );
				loadItems();
			}
		} );
	}

	/**
	 * Puts a label in column 0 and a field in column 1 of row y; the field stretches horizontally
	 * and gets 150 pixels of extra width.
	 */
	private static void addRow( JPanel panel, int y, String label, Component field )
	{
		panel.add( new JLabel( label ), new GridBagConstraints( 0, y, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
			new Insets( 3, 3, 3, 3 ), 0, 0 ) );
		panel.add( field, new GridBagConstraints( 1, y, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
			new Insets( 3, 0, 3, 3 ), 150, 0 ) );
	}

	/**
	 * Открыть диапазоны группы, выбранной в списке.
	 */
	public void setData()
	{
		RangeMap selected = serviceConfig.table.model.getSelectedRow();
		if( selected == null )
		{
			return;
		}
		rangeMap = selected;
		title.setText( selected.getTitle() );
		// Items are loaded before the panel opens, so it appears already filled.
		loadItems();
		performActionOpen();
	}

	private void loadItems()
	{
		if( rangeMap == null )
		{
			return;
		}
		// Items are requested for the group and the chosen date; tryCall handles any failure, and
		// the table keeps its old rows in that case.
		tryCall( () -> model.setData( serviceConfig.rangeMapService.rangeMapItemList( rangeMap.getId(), date.getDate() ) ) );
	}

	private void editItem( RangeMapItem item )
		throws Exception
	{
		BGTextField from = new BGTextField( item.getRangeFrom() );
		BGTextField to = new BGTextField( item.getRangeTo() );
		BGTextField itemTitle = new BGTextField( item.getTitle() );
		// Missing dates show as empty fields; parseDate turns empty text back into null.
		BGTextField dateFrom = new BGTextField( item.getDateFrom() != null ? TimeUtils.format( item.getDateFrom(), DATE_FORMAT ) : "" );
		BGTextField dateTo = new BGTextField( item.getDateTo() != null ? TimeUtils.format( item.getDateTo(), DATE_FORMAT ) : "" );
		BGTextField comment = new BGTextField( item.getComment() );

		JPanel panel = new JPanel( new GridBagLayout() );
		addRow( panel, 0, "С:", from );
		addRow( panel, 1, "По:", to );
		addRow( panel, 2, "Название:", itemTitle );
		addRow( panel, 3, "Дата с (дд.мм.гггг):", dateFrom );
		addRow( panel, 4, "Дата по (дд.мм.гггг):", dateTo );
		addRow( panel, 5, "Комментарий:", comment );

		if( JOptionPane.showConfirmDialog( JOptionPane.getRootFrame(), panel, "Диапазон", JOptionPane.OK_CANCEL_OPTION,
			JOptionPane.PLAIN_MESSAGE ) != JOptionPane.OK_OPTION )
		{
			return;
		}

		// The range bounds are trimmed but the title and comment are kept as typed. If a date
		// fails to parse, the bounds and title have already been set on the item, yet nothing is
		// sent to the service.
		item.setRangeFrom( from.getText().trim() )
			.setRangeTo( to.getText().trim() )
			.setTitle( itemTitle.getText() )
			.setDateFrom( parseDate( dateFrom.getText() ) )
			.setDateTo( parseDate( dateTo.getText() ) )
			.setComment( comment.getText() );
		serviceConfig.rangeMapService.rangeMapItemUpdate( rangeMap.getId(), item );
		loadItems();
	}

	private static Date parseDate( String text )
		throws Exception
	{
		// Blank or null text gives null; any other text is trimmed and parsed, and text that does
		// not fit dd.MM.yyyy throws ParseException.
		return text == null || text.isBlank() ? null : TimeUtils.getDateFormat( DATE_FORMAT ).parse( text.trim() );
	}
}
