/*
 * Modal dialog for picking a house from the address directory: the chosen house's id is written
 * into the House object handed to the constructor. The constructor lays out the widgets, fills the
 * city combo from the address service, then packs and centres the dialog. search() looks up
 * streets matching the typed street text in the selected city and, for each street, houses
 * matching the typed number, and lists them as labelled items. choose() runs on a double-click or
 * OK, copies the selected item's id into house and disposes the dialog; Cancel only disposes it.
 * Callers show the dialog they get from getDialog().
 */
package ru.seltevo.bgbilling.kernel.contract.param.client;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.client.BGButtonPanelOkCancel;
import ru.seltevo.common.function.TryCall;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Page;
import ru.seltevo.oss.kernel.directories.address.common.bean.City;
import ru.seltevo.oss.kernel.directories.address.common.bean.House;
import ru.seltevo.oss.kernel.directories.address.common.bean.Street;
import ru.seltevo.oss.kernel.directories.address.common.service.AddressService;

/**
 * Поиск дома в справочнике адресов: город, улица и номер дома; выбранный дом записывается в
 * переданный house (код 0 - дом не выбран).
 */
public class AddressHouseSearchDialog
{
	/**
	 * The caller's object; only its id is ever written, and only when a house has been chosen.
	 */
	private final House house;
	private final ClientContext context;
	private final JDialog dialog;

	private JComboBox<IdTitle> city = new JComboBox<>();
	private JTextField streetTitle = new JTextField( 20 );
	private JTextField houseAndFrac = new JTextField( 6 );
	private DefaultListModel<HouseItem> houseModel = new DefaultListModel<>();
	private JList<HouseItem> houseList = new JList<>( houseModel );

	public AddressHouseSearchDialog( String title, House house, ClientContext context )
	{
		this.house = house;
		this.context = context;
		// Owned by the JOptionPane root frame and modal, so making it visible blocks the caller
		// until it is disposed.
		this.dialog = new JDialog( JOptionPane.getRootFrame(), title, true );
		jbInit();
		TryCall.call( () -> {
			// Each City becomes an IdTitle, so the combo shows its title and search() can read
			// back its id.
			for( City item : getService().cityList( 0 ) )
			{
				city.addItem( new IdTitle( item.getId(), item.getTitle() ) );
			}
		} );
		// Packing after the combo is filled lets the dialog size account for the city titles.
		dialog.pack();
		dialog.setLocationRelativeTo( null );
	}

	private void jbInit()
	{
		JButton searchButton = new JButton( "Найти" );
		searchButton.addActionListener( e -> search() );
		ClientUtils.addEnterDoClickDelegate( streetTitle, searchButton );
		ClientUtils.addEnterDoClickDelegate( houseAndFrac, searchButton );

		JPanel filterPanel = new JPanel( new GridBagLayout() );
		filterPanel.add( new JLabel( "Город:" ), new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 5, 0, 5 ), 0, 0 ) );
		// The city combo spans columns 1 to 3 and stretches horizontally; on the row below only
		// the street field stretches, while the house field and the button keep their preferred
		// size.
		filterPanel.add( city, new GridBagConstraints( 1, 0, 3, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 5, 0, 0, 5 ), 0, 0 ) );
		filterPanel.add( new JLabel( "Улица:" ), new GridBagConstraints( 0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 5, 0, 5 ), 0, 0 ) );
		filterPanel.add( streetTitle, new GridBagConstraints( 1, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 5, 0, 0, 5 ), 0, 0 ) );
		filterPanel.add( new JLabel( "Дом:" ), new GridBagConstraints( 2, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 5, 0, 5 ), 0, 0 ) );
		filterPanel.add( houseAndFrac, new GridBagConstraints( 3, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 0, 0, 5 ), 0, 0 ) );
		filterPanel.add( searchButton, new GridBagConstraints( 4, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 0, 0, 5 ), 0, 0 ) );

		houseList.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
		houseList.addMouseListener( new MouseAdapter()
		{
			@Override
			public void mouseClicked( MouseEvent e )
			{
				// A double-click on a list entry acts like OK.
				if( e.getClickCount() == 2 )
				{
					choose();
				}
			}
		} );
		JScrollPane scroll = new JScrollPane( houseList );
		scroll.setPreferredSize( new java.awt.Dimension( 450, 300 ) );

		BGButtonPanelOkCancel buttons = new BGButtonPanelOkCancel();
		buttons.addActionListener( e -> {
			// Any command other than "ok" closes the dialog without touching house.
			if( "ok".equals( e.getActionCommand() ) )
			{
				choose();
			}
			else
			{
				dialog.dispose();
			}
		} );

		dialog.getContentPane().setLayout( new BorderLayout() );
		dialog.getContentPane().add( filterPanel, BorderLayout.NORTH );
		dialog.getContentPane().add( scroll, BorderLayout.CENTER );
		dialog.getContentPane().add( buttons, BorderLayout.SOUTH );
	}

	private AddressService getService()
	{
		return context.getWebService( AddressService.class, 0 );
	}

	private void search()
	{
		// Cleared first, so a failed or empty search never leaves results from the previous query.
		houseModel.clear();
		IdTitle selectedCity = (IdTitle)city.getSelectedItem();
		// With no city selected, the search runs with city id 0.
		int cityId = selectedCity != null ? selectedCity.getId() : 0;
		TryCall.call( () -> {
			// Streets come from Page( 1, 50 ) and each street's houses from Page( 1, 200 ); with
			// those as page sizes, one search lists at most 50 × 200 = 10000 houses.
			List<Street> streets = getService().streetSearch( cityId, streetTitle.getText().trim(), null, new Page( 1, 50 ) );
			for( Street street : streets )
			{
				for( House item : getService().searchHouseList( cityId, 0, 0, street.getId(), houseAndFrac.getText().trim(), new Page( 1, 200 ) ).getList() )
				{
					// For street "Lenina" and house "12a" the entry reads "Lenina, д. 12a".
					houseModel.addElement( new HouseItem( item.getId(), street.getTitle() + ", д. " + item.getHouseFrac() ) );
				}
			}
		} );
	}

	private void choose()
	{
		HouseItem item = houseList.getSelectedValue();
		// With nothing selected, an error is shown and the dialog stays open.
		if( item == null )
		{
			ClientUtils.showErrorMessageDialog( "Выберите дом" );
			return;
		}
		house.setId( item.id );
		dialog.dispose();
	}

	public JDialog getDialog()
	{
		return dialog;
	}

	/**
	 * List entry that pairs a house id with its label; toString supplies the text that JList
	 * renders.
	 */
	private static class HouseItem
	{
		private final int id;
		private final String title;

		HouseItem( int id, String title )
		{
			this.id = id;
			this.title = title;
		}

		@Override
		public String toString()
		{
			return title;
		}
	}
}
