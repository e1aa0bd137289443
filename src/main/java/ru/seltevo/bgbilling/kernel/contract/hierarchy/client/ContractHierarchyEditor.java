/*
 * Shows where the open contract stands in the contract hierarchy and lists the linked contracts.
 * setData requests ContractInfo, stores the contract element's status and turns its child elements
 * into rows; that status then picks both the caption and what deleteItem does. deleteItem sends
 * FreeContract for the selected row of a super contract or for a sub contract itself, then reloads
 * and publishes an UpdateContractTreeEvent. build lays the panel out and runs its body only once.
 */
package ru.seltevo.bgbilling.kernel.contract.hierarchy.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import org.bushe.swing.event.EventBus;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.event.UpdateContractTreeEvent;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.contract.search.client.ContractOpen;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.IdTitle;

/**
 * Иерархия договора (XML contract.hierarchy/ContractInfo): независимый договор, суперконтракт со
 * списком субдоговоров или субдоговор со своим суперконтрактом. Удаление отделяет субдоговор от
 * суперконтракта (contract.hierarchy/FreeContract), правка открывает связанный договор.
 */
public class ContractHierarchyEditor
	extends BGPanel
{
	private JLabel statusLabel = new JLabel();
	/**
	 * Last status read by setData; only "super" and "sub" let deleteItem act. It starts as "free",
	 * so deleteItem does nothing before the first load.
	 */
	private String status = "free";
	private BGTableModel<IdTitle> tableModel = new BGTableModel<IdTitle>( ContractHierarchyEditor.class.getName() )
	{
		@Override
		protected void initColumns()
		{
			addColumn( "ID", 70, 70, 90, "id", false, HorizontalAlignmentTableCellRenderer.CENTER() );
			addColumn( "Договор", -1, 500, -1, "title", false, HorizontalAlignmentTableCellRenderer.LEFT() );
		}
	};
	private BGUTable table = new BGUTable( tableModel );
	/**
	 * Set on the first build call so later calls do not add the components and the double-click
	 * listener a second time.
	 */
	private boolean built = false;

	public ContractHierarchyEditor()
	{
		super();
		module = "contract.hierarchy";
	}

	public void build()
	{
		if( built )
		{
			return;
		}
		built = true;
		table.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
		BGSwingUtilites.handleMouseClicked( table, e -> {
			if( e.getClickCount() == 2 )
			{
				editItem();
			}
		} );
		statusLabel.setBorder( new BGTitleBorder( " Положение в иерархии " ) );

		setLayout( new GridBagLayout() );
		add( statusLabel, new GridBagConstraints( 0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
		add( new JScrollPane( table ), new GridBagConstraints( 0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
	}

	@Override
	public void init( String module, int moduleId )
	{
		// The module argument is ignored; the panel always passes contract.hierarchy up.
		super.init( "contract.hierarchy", moduleId );
	}

	@Override
	public void setData()
	{
		Request request = new Request().setModule( "contract.hierarchy" ).setAction( "ContractInfo" );
		request.setContractId( getContractId() );
		Document doc = getDocument( request );
		// On a rejected reply the method returns early, leaving the previous rows, status and
		// caption in place.
		if( !ClientUtils.checkStatus( doc ) )
		{
			return;
		}

		Element contract = XMLUtils.selectElement( doc, "//contract" );
		// No contract element gives "free"; an element without a status attribute gives an empty
		// string from getAttribute, which also gets the default caption and makes deleteItem
		// return.
		status = contract != null ? contract.getAttribute( "status" ) : "free";
		List<IdTitle> list = new ArrayList<>();
		if( contract != null )
		{
			for( Element item : XMLUtils.elements( contract.getChildNodes() ) )
			{
				list.add( new IdTitle( Utils.parseInt( item.getAttribute( "id" ) ), item.getAttribute( "title" ) ) );
			}
		}
		tableModel.setData( list );

		switch( status )
		{
			case "super" -> statusLabel.setText( " Суперконтракт, субдоговоры ([З] - зависимый, [Н] - независимый баланс):" );
			// contract is not null here, since status is "sub" only when the element was found. A
			// mode of "0" reads as dependent; any other value, even a missing one, reads as
			// independent.
			case "sub" -> statusLabel.setText( " Субдоговор (" + ("0".equals( contract.getAttribute( "mode" ) ) ? "зависимый" : "независимый" )
				+ " баланс), суперконтракт:" );
			default -> statusLabel.setText( " Договор не входит в иерархию" );
		}
	}

	/**
	 * Открывает выбранный связанный договор.
	 */
	@Override
	public void editItem()
	{
		IdTitle item = tableModel.getSelectedRow();
		if( item == null )
		{
			ClientUtils.showErrorMessageDialog( "Выберите договор" );
			return;
		}
		ContractOpen.openContract( item.getId(), item.getTitle() );
	}

	/**
	 * Отделение субдоговора от суперконтракта: выбранного субдоговора или этого договора.
	 */
	@Override
	public void deleteItem()
	{
		int subContractId;
		if( "super".equals( status ) )
		{
			IdTitle item = tableModel.getSelectedRow();
			if( item == null )
			{
				ClientUtils.showErrorMessageDialog( "Выберите субдоговор" );
				return;
			}
			subContractId = item.getId();
		}
		else if( "sub".equals( status ) )
		{
			subContractId = getContractId();
		}
		else
		{
			return;
		}

		if( !ClientUtils.confirm( "Отделить субдоговор от суперконтракта?" ) )
		{
			return;
		}
		Request request = new Request().setModule( "contract.hierarchy" ).setAction( "FreeContract" );
		request.setContractId( subContractId );
		if( ClientUtils.checkStatus( getDocument( request ) ) )
		{
			setData();
			// The reload runs first so the table matches the server; the event then carries this
			// contract's id even when the freed one was a selected sub contract.
			EventBus.publish( new UpdateContractTreeEvent( 0, getContractId() ) );
		}
	}
}
