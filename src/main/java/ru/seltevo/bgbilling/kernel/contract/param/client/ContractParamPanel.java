/*
 * Panel showing a contract's parameters as a two-column table loaded by the
 * contract/ContractParameters XML request, with editing and clearing of values. setData() turns
 * each parameter element into a ParamRow. editItem() picks an editor by the row's type: text and
 * date go through input dialogs, a flag is toggled at once, and address, list, servicing person,
 * phone and e-mail open editor dialogs, after which the table is reloaded. deleteItem() writes an
 * empty value for text, flag, date and e-mail and falls back to the editor for the rest. Direct
 * saves go through update(), which publishes a contract tree update and reloads only when the call
 * succeeds.
 */
package ru.seltevo.bgbilling.kernel.contract.param.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import org.bushe.swing.event.EventBus;
import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.event.UpdateContractEmailEvent;
import ru.seltevo.bgbilling.client.event.UpdateContractTreeEvent;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractParameterService;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.ContractParameterPrefType;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.BGTitleLabel;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrBoolean;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrDate;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrEmail;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrText;
import ru.seltevo.oss.kernel.entity.common.bean.enums.EntityType;

/**
 * Параметры договора (XML contract/ContractParameters): таблица «параметр - значение», правка
 * значения редактором по типу параметра, удаление значения.
 */
public class ContractParamPanel
	extends BGPanel
{
	private ParamTableModel tableModel = new ParamTableModel();
	private BGUTable table = new BGUTable( tableModel );

	public ContractParamPanel()
	{
		jbInit();
	}

	private void jbInit()
	{
		table.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
		table.addMouseListener( new MouseAdapter()
		{
			@Override
			public void mouseClicked( MouseEvent e )
			{
				// Only a left double-click opens the editor.
				if( SwingUtilities.isLeftMouseButton( e ) && e.getClickCount() == 2 )
				{
					editItem();
				}
			}
		} );

		setLayout( new GridBagLayout() );
		add( new JScrollPane( table ), new GridBagConstraints( 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
	}

	public void init( String module, int moduleId, int contractId )
	{
		// The contract id set here is what setData() and every save read through getContractId().
		init( module, moduleId );
		setContractId( contractId );
	}

	@Override
	public void setData()
		throws Exception
	{
		Request request = new Request();
		request.setModule( "contract" );
		request.setAction( "ContractParameters" );
		request.setContractId( getContractId() );
		Document doc = getDocument( request );
		// On a bad status the method returns early, and the table keeps its previous rows.
		if( !ClientUtils.checkStatus( doc ) )
		{
			return;
		}

		List<ParamRow> rows = new ArrayList<>();
		XMLUtils.selectElements( doc, "//parameters/parameter" ).forEach( e -> {
			ParamRow row = new ParamRow();
			// A missing pid or pt attribute reads as an empty string, and parseInt then throws.
			row.pid = Integer.parseInt( e.getAttribute( "pid" ) );
			row.type = Integer.parseInt( e.getAttribute( "pt" ) );
			row.title = e.getAttribute( "title" );
			row.value = e.getAttribute( "value" );
			rows.add( row );
		} );
		// The whole row list is replaced, not merged.
		tableModel.setData( rows );
	}

	private ParamRow getSelectedParam()
	{
		// Returns null when no row is selected, after showing the message, so every caller must
		// still check for null.
		ParamRow row = tableModel.getSelectedRow();
		if( row == null )
		{
			ClientUtils.showErrorMessageDialog( "Выберите параметр" );
		}
		return row;
	}

	private ContractService getContractService()
	{
		return getContext().getWebService( ContractService.class, 0 );
	}

	private ContractParamEditorData editorData( ParamRow row )
	{
		// The object id is not set and stays 0; the contract-parameter entity type sends the
		// editors to the contract services.
		return new ContractParamEditorData().setEntityType( EntityType.CONTRACT_PARAMETER ).setClientContext( getContext() )
			.setContractId( getContractId() ).setParameterId( row.pid ).setParameterTitle( row.title );
	}

	@Override
	public void newItem()
	{
		// Adding delegates to editing the selected row; no new row is added to the table.
		editItem();
	}

	@Override
	public void editItem()
	{
		ParamRow row = getSelectedParam();
		if( row == null )
		{
			return;
		}

		// An unknown pt code maps to TYPE_UNKNOWN and ends in the default branch's message.
		ContractParameterPrefType type = ContractParameterPrefType.getType( row.type );
		switch( type )
		{
			case TYPE_TEXT:
			{
				Object value = JOptionPane.showInputDialog( JOptionPane.getRootFrame(), row.title, "Редактор параметра типа \"Текст\"",
					JOptionPane.PLAIN_MESSAGE, null, null, row.value );
				// A null result means the dialog was cancelled; an empty text is still saved,
				// after trimming.
				if( value != null )
				{
					update( () -> getContractService().contractParameterUpdate( getContractId(),
						new EntityAttrText( getContractId(), row.pid, value.toString().trim() ) ) );
				}
				break;
			}
			case TYPE_FLAG:
			{
				// No dialog here: a stored "1" becomes false, and any other value, including an
				// empty one, becomes true.
				boolean value = !"1".equals( row.value );
				update( () -> getContractService().contractParameterUpdate( getContractId(), new EntityAttrBoolean( getContractId(), row.pid, value ) ) );
				break;
			}
			case TYPE_DATE:
			{
				Object value = JOptionPane.showInputDialog( JOptionPane.getRootFrame(), row.title + " (дд.мм.гггг, пусто - не задана)",
					"Редактор параметра типа \"Дата\"", JOptionPane.PLAIN_MESSAGE, null, null, row.value );
				if( value != null )
				{
					Date date;
					try
					{
						// Blank input saves a null date, the same value deleteItem uses to clear;
						// the non-lenient parse rejects input such as day 32 or month 13.
						date = value.toString().isBlank() ? null : parseDate( value.toString().trim() );
					}
					catch( ParseException ex )
					{
						ClientUtils.showErrorMessageDialog( "Дата должна быть в виде дд.мм.гггг" );
						// Leaves the switch without saving, so the user has to open the editor
						// again.
						break;
					}
					update( () -> getContractService().contractParameterUpdate( getContractId(), new EntityAttrDate( getContractId(), row.pid, date ) ) );
				}
				break;
			}
			case TYPE_ADDRESS:
				// The table is reloaded once open() returns, whether or not the editor saved
				// anything.
				new ContractParamAddressEditorDialog( "Редактор параметра типа \"Адрес\"", editorData( row ) ).open();
				trySetData();
				break;
			case TYPE_LIST:
				new ContractParamListEditorDialog( "Редактор параметра типа \"Список\"", editorData( row ) ).open();
				trySetData();
				break;
			case TYPE_SERVICING_PERSON:
				new ContractParamServiceEditorDialog( "Редактор параметра типа \"Обслуживающее лицо\"", editorData( row ) ).open();
				trySetData();
				break;
			case TYPE_PHONE:
			{
				// The phone formats are requested on each edit and handed to the phone editor
				// together with the editor data.
				String formats = tryReturn( () -> getContext().getWebService( ContractParameterService.class, 0 ).paramPhoneFormats(), "" );
				new ContractParamPhoneEditorDialog( "Редактор параметра типа \"Телефон\"", editorData( row ), formats ).open();
				trySetData();
				break;
			}
			case TYPE_EMAIL:
				new EmailEditorDialog( editorData( row ) ).open();
				trySetData();
				break;
			default:
				// Contract reference, separator and multi-list types end here, with their title in
				// the message.
				ClientUtils.showErrorMessageDialog( "Параметр типа \"" + type.getTitle() + "\" здесь не редактируется" );
				break;
		}
	}

	/**
	 * Удаление значения параметра: пустое значение его типа.
	 */
	@Override
	public void deleteItem()
	{
		ParamRow row = getSelectedParam();
		// Nothing happens when no row is selected or the user declines the confirmation.
		if( row == null || !ClientUtils.confirmDelete( row.title ) )
		{
			return;
		}

		switch( ContractParameterPrefType.getType( row.type ) )
		{
			case TYPE_TEXT:
				update( () -> getContractService().contractParameterUpdate( getContractId(), new EntityAttrText( getContractId(), row.pid, "" ) ) );
				break;
			case TYPE_FLAG:
				update( () -> getContractService().contractParameterUpdate( getContractId(), new EntityAttrBoolean( getContractId(), row.pid, false ) ) );
				break;
			case TYPE_DATE:
				update( () -> getContractService().contractParameterUpdate( getContractId(), new EntityAttrDate( getContractId(), row.pid, null ) ) );
				break;
			case TYPE_EMAIL:
				// An e-mail attribute with no contacts added stands for an empty address list.
				update( () -> getContractService().contractParameterUpdate( getContractId(), new EntityAttrEmail( getContractId(), row.pid ) ) );
				break;
			default:
				// address, list, phone and the others are cleared in their editors
				editItem();
				break;
		}
	}

	private static Date parseDate( String value )
		throws ParseException
	{
		// A new SimpleDateFormat is made on each call, since instances of that class must not be
		// shared between threads.
		SimpleDateFormat format = new SimpleDateFormat( "dd.MM.yyyy" );
		// Strict parsing makes out-of-range day or month values fail instead of rolling over.
		format.setLenient( false );
		return format.parse( value );
	}

	private void update( ru.seltevo.common.function.TryCall call )
	{
		// Events and the reload happen only when tryCall reports success.
		if( tryCall( call ) )
		{
			EventBus.publish( new UpdateContractTreeEvent( 0, getContractId() ) );
			trySetData();
		}
	}

	/**
	 * Строка таблицы: параметр договора и его значение в виде текста.
	 */
	public static class ParamRow
	{
		/**
		 * Raw values from the XML: pid, the pt type code, the title and the value text.
		 */
		private int pid;
		private int type;
		private String title;
		private String value;

		public int getPid()
		{
			return pid;
		}

		public String getTitle()
		{
			return title;
		}

		public String getValue()
		{
			// Flags display "Да" for a stored "1" and "Нет" otherwise, including an empty value.
			if( type == ContractParameterPrefType.TYPE_FLAG.getId() )
			{
				return "1".equals( value ) ? "Да" : "Нет";
			}
			return value;
		}
	}

	private static class ParamTableModel
		extends BGTableModel<ParamRow>
	{
		ParamTableModel()
		{
			super( ContractParamPanel.class.getName() );
		}

		@Override
		protected void initColumns()
		{
			addColumn( "Параметр", 150, 250, 350, "title", false, HorizontalAlignmentTableCellRenderer.LEFT() );
			addColumn( "Значение", -1, -1, -1, "value", false, HorizontalAlignmentTableCellRenderer.LEFT() );
		}
	}

	/**
	 * Редактор параметра типа «E-mail»: адреса и имена.
	 */
	private class EmailEditorDialog
		extends BGEditorDialog<ContractParamEditorData>
	{
		/**
		 * Rows of e-mail address and name, shown and edited in emailTable.
		 */
		private ParamEmailTableModel emailModel = new ParamEmailTableModel();
		private BGUTable emailTable = new BGUTable( emailModel );

		EmailEditorDialog( ContractParamEditorData data )
		{
			super( "Редактор параметра типа \"E-mail\"", data, data.clientContext );
		}

		@Override
		public void doDialogPanel()
		{
			panel.add( new BGTitleLabel( data.parameterTitle ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 5, 0, 5 ), 0, 0 ) );
			panel.add( new ParamEmailToolBar( emailTable, emailModel ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
			panel.add( BGSwingUtilites.wrapScrollPane( emailTable, 600, 250 ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1, 1,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
			emailTable.setAutoResizeMode( JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS );

			tryCall( () -> {
				Object attr = getContractService().contractParameterGet( data.contractId, data.parameterId );
				// A non-e-mail attribute or a null contact list leaves the table empty.
				if( attr instanceof EntityAttrEmail email && email.getContactList() != null )
				{
					email.getContactList().forEach( c -> emailModel.addRow( new ParamEmailData().setEmail( c.getAddress() ).setName( c.getPersonal() ) ) );
				}
			} );
		}

		@Override
		public boolean doApply()
			throws Exception
		{
			// Stopping an active edit commits the typed text into the model before the rows are
			// read.
			if( emailTable.isEditing() )
			{
				emailTable.getCellEditor().stopCellEditing();
			}
			EntityAttrEmail attr = new EntityAttrEmail( data.contractId, data.parameterId );
			// Rows with a blank address are dropped; addresses are trimmed, and names are passed
			// as typed.
			emailModel.getRows().stream().filter( e -> e.getEmail() != null && !e.getEmail().isBlank() )
				.forEach( e -> attr.addContact( e.getEmail().trim(), e.getName() ) );
			EntityAttrEmail.check( attr );
			getContractService().contractParameterUpdate( data.contractId, attr );
			// Two events are published: the contract tree update, and an e-mail update naming the
			// contract and the parameter.
			EventBus.publish( new UpdateContractTreeEvent( 0, data.contractId ) );
			EventBus.publish( new UpdateContractEmailEvent( data.contractId, data.parameterId ) );
			return true;
		}
	}
}
