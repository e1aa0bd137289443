/*
 * Contract picker. The user types a number mask and presses Find or Enter; find sends
 * contract/FilterContract and fills the list with the returned items. getContracts returns the ids
 * of the selected items joined by commas. The selection mode, and whether sub-contracts are
 * searched, are fixed at construction.
 */
package ru.seltevo.bgbilling.client.common;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.client.common.field.BGTextField;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.common.model.BGUListItem;
import ru.seltevo.common.client.list.BGUList;
import seltevo.billing.module.admin.TransferManager;

/**
 * Выбор договоров: поиск по номеру (contract/FilterContract), выбор в списке найденных.
 */
@SuppressWarnings( "rawtypes" )
public class BGControlPanelContractSelect
	extends JPanel
{
	private final BGTextField mask = new BGTextField( 20 );
	private final BGUList<BGUListItem> list = new BGUList<>();
	private final boolean showSub;

	/**
	 * @param multiSelect выбор нескольких договоров
	 * @param showSub искать и среди субдоговоров
	 */
	public BGControlPanelContractSelect( boolean multiSelect, boolean showSub )
	{
		super( new BorderLayout( 3, 3 ) );
		this.showSub = showSub;
		// multiSelect allows multiple intervals; otherwise only one item can be selected.
		list.setSelectionMode( multiSelect ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION : ListSelectionModel.SINGLE_SELECTION );
		list.setVisibleRowCount( 4 );
		mask.setPromptText( "Номер договора" );
		JButton find = new JButton( "Найти" );
		find.addActionListener( e -> find() );
		// Pressing Enter in the mask field clicks the Find button.
		ClientUtils.addEnterDoClickDelegate( mask, find );
		JPanel search = new JPanel( new BorderLayout( 3, 0 ) );
		search.add( mask, BorderLayout.CENTER );
		search.add( find, BorderLayout.EAST );
		add( search, BorderLayout.NORTH );
		add( new JScrollPane( list ), BorderLayout.CENTER );
	}

	private void find()
	{
		// The request always sends del=0, and show_sub as 1 or 0 from the constructor flag; the
		// mask is trimmed.
		Document doc = TransferManager.getDocument( new Request().setModule( "contract" ).setAction( "FilterContract" )
			.setAttribute( "contractMask", mask.getText().trim() ).setAttribute( "del", 0 )
			.setAttribute( "show_sub", showSub ? 1 : 0 ) );
		List<BGUListItem> items = new ArrayList<>();
		// On a failed status the list is set to an empty data set.
		if( ClientUtils.checkStatus( doc ) )
		{
			// All item elements anywhere under the root are read, in document order.
			NodeList nodes = doc.getDocumentElement().getElementsByTagName( "item" );
			for( int i = 0; i < nodes.getLength(); i++ )
			{
				Element item = (Element)nodes.item( i );
				items.add( new BGUListItem<>( item.getAttribute( "id" ), item.getAttribute( "title" ) ) );
			}
		}
		list.setData( items );
		// A single result is selected automatically, so it can be used without a click.
		if( items.size() == 1 )
		{
			list.setSelectedIndex( 0 );
		}
	}

	/**
	 * Коды выбранных договоров через запятую.
	 */
	public String getContracts()
	{
		List<String> ids = new ArrayList<>();
		for( BGUListItem item : list.getSelectedValuesList() )
		{
			ids.add( item.getIdStr() );
		}
		// Gives an empty string when nothing is selected; ids 5 and 12 give "5,12".
		return String.join( ",", ids );
	}
}
