/*
 * Shows a contract's objects in a table and uses a CardLayout to switch to an object card for
 * editing. setData first fetches the id list as XML from the contract.object ContractObjectList
 * action, then loads each object by id through ContractObjectService, which adds one web call per
 * row. build must run once before the panel is shown; it hooks double-click to editItem and
 * listens for the card's toList and statusUpdate events, which return to the list and reload it.
 * The contract id and the module id are forwarded to the card, so both parts work on the same
 * contract.
 */
package ru.seltevo.bgbilling.kernel.contract.object.client;

import java.awt.CardLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.common.BGControlPanelPeriodNoB;
import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.field.BGTextField;
import ru.seltevo.bgbilling.client.common.table.renderer.DatetimeTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractStatusService;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ContractObject;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ObjectType;
import ru.seltevo.bgbilling.kernel.contract.object.common.service.ContractObjectService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.table.BGTableModel;

/**
 * Объекты договора: список объектов (XML contract.object/ContractObjectList) и карточка объекта
 * ({@link ObjectEditor}) с параметрами, статусом и модулями.
 */
public class ContractObjectEditor
	extends BGPanel
{
	private static final String CARD_LIST = "list";
	private static final String CARD_OBJECT = "object";

	private CardLayout cardLayout = new CardLayout();
	private ObjectTableModel tableModel = new ObjectTableModel();
	private BGUTable table = new BGUTable( tableModel );
	private ObjectEditor objectEditor = new ObjectEditor();
	/**
	 * This flag guards build against a second call, which would add the cards and listeners again.
	 */
	private boolean built = false;

	public ContractObjectEditor()
	{
		super();
		module = "contract.object";
	}

	/**
	 * Сборка панели; вызывается один раз до показа.
	 */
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

		objectEditor.setContractObjectEditor( this );
		// Every return to the list reloads it, so changes made on the card appear in the table.
		objectEditor.addPropertyChangeListener( "toList", e -> {
			cardLayout.show( this, CARD_LIST );
			setData();
		} );
		objectEditor.addPropertyChangeListener( "statusUpdate", e -> setData() );

		setLayout( cardLayout );
		add( new JScrollPane( table ), CARD_LIST );
		add( objectEditor, CARD_OBJECT );
		cardLayout.show( this, CARD_LIST );
	}

	@Override
	public void init( String module, int moduleId )
	{
		// The module argument is ignored; both this panel and the card are initialised with
		// "contract.object".
		super.init( "contract.object", moduleId );
		objectEditor.init( "contract.object", moduleId );
	}

	@Override
	public void setContractId( int contractId )
	{
		super.setContractId( contractId );
		objectEditor.setContractId( contractId );
	}

	@Override
	public void setData()
	{
		tryCall( () -> {
			Request request = new Request();
			request.setModule( "contract.object" );
			request.setAction( "ContractObjectList" );
			request.setContractId( getContractId() );
			request.setAttribute( "showAll", "1" );
			Document doc = getDocument( request );
			// A failed status ends the load early and leaves the table rows as they were.
			if( !ClientUtils.checkStatus( doc ) )
			{
				return;
			}
			ContractObjectService service = getWebService( ContractObjectService.class, 0 );
			List<ContractObject> objects = new ArrayList<>();
			for( var item : XMLUtils.selectElements( doc, "//list/item" ) )
			{
				ContractObject object = service.contractObjectGet( getContractId(), Utils.parseInt( item.getAttribute( "id" ) ) );
				// Ids that the service resolves to null are dropped, so the table can have fewer
				// rows than the XML list.
				if( object != null )
				{
					objects.add( object );
				}
			}
			tableModel.setData( objects );
		} );

		// This runs after the table load, outside tryCall, and only while the card is visible with
		// an object id above 0, so an open card stays in step with the list.
		if( objectEditor.isVisible() && objectEditor.getId() > 0 )
		{
			objectEditor.setData();
		}
	}

	@Override
	public void newItem()
	{
		new NewObjectDialog().open();
	}

	@Override
	public void editItem()
	{
		// A double-click reaches this method too; with no selected row it shows an error and stays
		// on the list.
		ContractObject object = tableModel.getSelectedRow();
		if( object == null )
		{
			ClientUtils.showErrorMessageDialog( "Выберите объект" );
			return;
		}
		// Each edit gives the card a fresh status list, then the object id, then shows the card
		// and loads its data, in that order.
		tryCall( () -> objectEditor.setStatusList( getWebService( ContractStatusService.class, 0 ).statusList() ) );
		objectEditor.setId( object.getId() );
		cardLayout.show( this, CARD_OBJECT );
		objectEditor.setData();
	}

	private static class ObjectTableModel
		extends BGTableModel<ContractObject>
	{
		ObjectTableModel()
		{
			super( ContractObjectEditor.class.getName() );
		}

		@Override
		protected void initColumns()
		{
			// The four columns are bound by property name to id, title, dateFrom and dateTo; both
			// date columns render day, month and year.
			addColumn( "ID", 60, 60, 80, "id", true, HorizontalAlignmentTableCellRenderer.CENTER() );
			addColumn( "Объект", -1, 300, -1, "title", true, HorizontalAlignmentTableCellRenderer.LEFT() );
			addColumn( "С", 100, 100, 100, "dateFrom", true, DatetimeTableCellRenderer.DEFAULT_DDMMYYYY() );
			addColumn( "По", 100, 100, 100, "dateTo", true, DatetimeTableCellRenderer.DEFAULT_DDMMYYYY() );
		}
	}

	/**
	 * Новый объект договора: тип, название и период.
	 */
	private class NewObjectDialog
		extends BGEditorDialog<ContractObject>
	{
		private JComboBox<ObjectType> type = new JComboBox<>();
		private BGTextField title = new BGTextField( 50 );
		private BGControlPanelPeriodNoB period = new BGControlPanelPeriodNoB();

		/**
		 * The dialog edits a fresh ContractObject, so every field starts at its default until
		 * doApply fills it.
		 */
		NewObjectDialog()
		{
			super( "Новый объект", new ContractObject() );
		}

		@Override
		public void doDialogPanel()
		{
			// Types are fetched as the dialog is built; if none arrive, the combo stays empty and
			// doApply refuses to save.
			tryCall( () -> getWebService( ContractObjectService.class, 0 ).objectTypeList( true ).forEach( type::addItem ) );
			addFieldV( "Тип объекта:", type );
			addFieldV( "Название объекта:", title );
			addFieldV( "Период:", period );
		}

		@Override
		public boolean doApply()
			throws Exception
		{
			ObjectType objectType = (ObjectType)type.getSelectedItem();
			if( objectType == null )
			{
				ClientUtils.showErrorMessageDialog( "Выберите тип объекта" );
				return false;
			}
			// The id is forced to 0 before contractObjectUpdate, the title is trimmed, and setData
			// then reloads the outer list so the saved object appears.
			data.setId( 0 );
			data.setContractId( getContractId() );
			data.setTypeId( objectType.getId() );
			data.setTitle( title.getText().trim() );
			data.setDateFrom( period.getDateFrom() );
			data.setDateTo( period.getDateTo() );
			getWebService( ContractObjectService.class, 0 ).contractObjectUpdate( getContractId(), data );
			setData();
			return true;
		}
	}
}
