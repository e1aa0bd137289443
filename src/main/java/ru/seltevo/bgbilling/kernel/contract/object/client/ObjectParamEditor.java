/*
 * Shows an object's parameters in an editable table and lets the user switch to a per-parameter
 * change history, both held as cards in one CardLayout panel. Text and flag values are edited
 * inline, and a table-model listener sends each change to ContractObjectService. Address, date and
 * list values go through dialogs opened from openEditor. After a save, refreshPanels reloads this
 * table and the owning ContractObjectEditor, which must be set through setContractObjectEditor
 * beforehand. The history card remembers the chosen parameter in selectedPid and selectedPt so
 * that clearing and rendering act on that parameter.
 */
package ru.seltevo.bgbilling.kernel.contract.object.client;

import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Optional;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;

import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.UserInfo;
import ru.seltevo.bgbilling.kernel.contract.object.client.table.ObjectParameterTableRow;
import ru.seltevo.bgbilling.kernel.contract.object.client.table.TableObjectParameters;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ParameterHistoryEntry;
import ru.seltevo.bgbilling.kernel.contract.object.common.service.ContractObjectService;
import ru.seltevo.bgbilling.kernel.contract.param.client.ContractParamAddressEditorDialog;
import ru.seltevo.bgbilling.kernel.contract.param.client.ContractParamEditorData;
import ru.seltevo.bgbilling.kernel.contract.param.client.ContractParamListEditorDialog;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.CalendarDialog;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrBoolean;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrDate;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrText;
import ru.seltevo.oss.kernel.entity.common.bean.enums.EntitySpecAttrType;
import ru.seltevo.oss.kernel.entity.common.bean.enums.EntityType;

public class ObjectParamEditor
	extends BGPanel
{
	private TableObjectParameters tableObjectParameters = new TableObjectParameters();
	private ContractObjectEditor contractObjectEditor;

	//История изменения параметров
	private BGUTable historyTable = null;
	/**
	 * Backs the history card; its rendering reads selectedPt from the enclosing editor.
	 */
	private ObjectParamHistoryTableModel historyTableModel = new ObjectParamHistoryTableModel();
	/**
	 * Switches tablePanel between the "param" and "history" cards added in jbInit.
	 */
	private CardLayout tableLayout = new CardLayout();
	private JPanel tablePanel = null;
	/**
	 * Parameter id and type whose history is shown; both stay -1 until a history has been loaded
	 * once.
	 */
	private int selectedPid = -1;
	private int selectedPt = -1;

	public ObjectParamEditor()
	{
		historyTable = new BGUTable( historyTableModel );

		tryCall( this::jbInit );

		BGSwingUtilites.handleMouseClicked( tableObjectParameters, this::tableObject_mouseClicked );

		// Binds Enter on the parameter table to the same editor that a double click opens.
		tableObjectParameters.getInputMap().put( KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, 0 ), "doEnterEditing" );
		tableObjectParameters.getActionMap().put( "doEnterEditing", new AbstractAction()
		{
			public void actionPerformed( ActionEvent e )
			{
				tableObject_enterPressed();
			}
		} );

		( ( DefaultTableModel ) tableObjectParameters.getModel() ).addTableModelListener( new TableModelListener()
		{
			@Override
			public void tableChanged( final TableModelEvent e )
			{
				// The inherited fl flag is false while loadObjectParams refills the rows, so
				// reloaded data is not sent back to the server as if the user had edited it.
				if( fl && tableObjectParameters.getRowCount() > 0 )
				{
					// Column 0 holds the row bean with the parameter id and type, and column 1
					// holds the edited value.
					final ObjectParameterTableRow row = ( ObjectParameterTableRow ) tableObjectParameters.getValueAt( e
						.getFirstRow(), 0 );
					final int parameterType = row.getParameterType();

					// Only text and flag values are changed in the cell itself, so these are the
					// only types saved here; openEditor handles the other types.
					if( parameterType == EntitySpecAttrType.TEXT.getCode()
						|| parameterType == EntitySpecAttrType.BOOLEAN.getCode() )
					{
						final int pid = row.getParameterId();
						// Copies the object id before the call so the request uses the id current
						// at the moment of the edit.
						final int objectId = id;

						tryCall( () ->
						{
							if( parameterType == EntitySpecAttrType.TEXT.getCode() )
							{
								final EntityAttrText attrText = new EntityAttrText( objectId, pid,
									( String ) tableObjectParameters.getValueAt( e.getFirstRow(), 1 ) );

								getContext().getWebService( ContractObjectService.class )
									.objectParameterTextUpdate( getContractId(), attrText );
							}
							else if( parameterType == EntitySpecAttrType.BOOLEAN.getCode() )
							{
								final EntityAttrBoolean attrBoolean = new EntityAttrBoolean( objectId, pid,
									( Boolean ) tableObjectParameters.getValueAt( e.getFirstRow(), 1 ) );

								getContext().getWebService( ContractObjectService.class )
									.objectParameterFlagUpdate( getContractId(), attrBoolean );
							}

							// Reloads after a successful save so the table shows the server's
							// stored value.
							refreshPanels();
						} );
					}
				}
			}
		} );
	}

	private void jbInit() throws Exception
	{
		JButton deleteHistory = new JButton( "Очистить историю" );
		deleteHistory.addActionListener( e -> clearContractHistory() );

		JButton returnButton = new JButton( " К списку параметров " );
		// Returns from the history card to the parameter card without reloading anything.
		returnButton.addActionListener( e -> tableLayout.show( tablePanel, "param" ) );

		JPanel historyPanel = new JPanel( new GridBagLayout() );

		// The history table spans all three grid columns; below it, the glue in the middle column
		// takes the spare width, keeping the clear button on the left and the return button on the
		// right.
		historyPanel.add( new JScrollPane( historyTable ),
			new GridBagConstraints( 0, 0, 3, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets( 0, 0, 0, 0 ), 0, 0 ) );
		historyPanel.add( deleteHistory,
			new GridBagConstraints( 0, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets( 5, 15, 5, 0 ), 0, 0 ) );
		historyPanel.add( Box.createHorizontalGlue(),
			new GridBagConstraints( 1, 1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets( 0, 0, 0, 0 ), 0, 0 ) );
		historyPanel.add( returnButton,
			new GridBagConstraints( 2, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets( 5, 0, 5, 15 ), 0, 0 ) );

		JPanel paramPanel = new JPanel( new GridBagLayout() );
		paramPanel.add( new JScrollPane( tableObjectParameters ),
			new GridBagConstraints( 0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets( 0, 0, 0, 0 ), 0, 0 ) );

		tablePanel = new JPanel( tableLayout );
		tablePanel.add( paramPanel, "param" );
		tablePanel.add( historyPanel, "history" );

		setLayout( new GridBagLayout() );
		add( tablePanel,
			new GridBagConstraints( 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets( 0, 0, 0, 0 ), 0, 0 ) );
	}

	@Override
	public void setId( final int id )
	{
		super.setId( id );

		// An id of 0 means no object is selected, so the rows left from the previous object are
		// removed and listeners are told the data changed.
		if( id == 0 )
		{
			DefaultTableModel tableModel = ( ( DefaultTableModel ) tableObjectParameters.getModel() );

			tableModel.getDataVector().removeAllElements();
			tableModel.fireTableDataChanged();
		}
	}

	@Override
	public void setData() throws Exception
	{
		// setData loads nothing for id 0, which leaves the table cleared by setId.
		if( id != 0 )
		{
			loadObjectParams();
		}
	}

	public void loadObjectParams()
	{
		// Clears fl around the reload so the model listener ignores the change events that
		// setRowsData raises.
		fl = false;

		tryCall( () ->
		{
			final ContractObjectService contractObjectService = getWebService( ContractObjectService.class, 0 );

			tableObjectParameters
				.setRowsData( contractObjectService.contractObjectParameters( getContext().getContractId(), id ) );
		} );

		fl = true;
	}

	private void tableObject_enterPressed()
	{
		int row = tableObjectParameters.getSelectedRow();
		if( row > -1 )
		{
			openEditor( row );
		}
	}

	private void tableObject_mouseClicked( final MouseEvent e )
	{
		if( !SwingUtilities.isLeftMouseButton( e ) )
		{
			return;
		}

		int row = tableObjectParameters.getSelectedRow();
		// A double click opens the editor; a single click in column 2 opens that parameter's
		// history instead.
		if( e.getClickCount() == 2 && row > -1 )
		{
			openEditor( row );
		}
		else if( e.getClickCount() == 1 && row > -1 )
		{
			ObjectParameterTableRow tr = ( ObjectParameterTableRow ) tableObjectParameters.getValueAt( row, 0 );
			int col = tableObjectParameters.getSelectedColumn();

			if( col == 2 )
			{
				tableLayout.show( tablePanel, "history" );
				renewHistoryTable( tr.getParameterId(), tr.getParameterType() );
			}
		}
	}

	private void openEditor( final int row )
	{
		final ObjectParameterTableRow tableRow = ( ObjectParameterTableRow ) tableObjectParameters.getValueAt( row, 0 );

		int parameterType = tableRow.getParameterType();
		int parameterId = tableRow.getParameterId();
		final ContractParamEditorData data = new ContractParamEditorData().setEntityType( EntityType.OBJECT_PARAMETER )
			.setClientContext( getContext() ).setContractId( getContractId() ).setObjectId( id )
			.setParameterId( parameterId ).setParameterTitle( tableRow.getTitle() );

		// A type of -1 opens no editor.
		if( parameterType != -1 )
		{
			if( parameterType == EntitySpecAttrType.ADDRESS.getCode() )
			{
				new ContractParamAddressEditorDialog( "Редактор параметра типа \"Адрес\"", data ).open();
				// Reloads after the dialog closes so a value stored by the dialog appears in the
				// table.
				refreshPanels();
			}
			else if( parameterType == EntitySpecAttrType.DATE.getCode() )
			{
				String dateStr = ( String ) tableRow.getValue();
				// The table shows dates as dd.MM.yyyy; if the value can't be parsed, for example
				// when it is empty, the calendar keeps the current date.
				DateFormat format = new SimpleDateFormat( "dd.MM.yyyy" );
				Calendar dt = new GregorianCalendar();
				try
				{
					dt.setTime( format.parse( dateStr ) );
				}
				catch( Exception e1 )
				{
				}
				CalendarDialog calendar = new CalendarDialog();
				calendar.setCalendar( dt );
				calendar.setModal( true );
				// Only the "ok" result saves; if the calendar has no date selected, null is sent
				// as the new date.
				if( calendar.showDialog().equals( "ok" ) )
				{
					tryCall( () ->
					{
						final EntityAttrDate attrDate = new EntityAttrDate( id, parameterId,
							calendar.getCalendar() != null ? calendar.getCalendar().getTime() : null );

						getContext().getWebService( ContractObjectService.class )
							.objectParameterDateUpdate( getContractId(), attrDate );

						refreshPanels();
					} );
				}
			}
			else if( parameterType == EntitySpecAttrType.LIST.getCode() )
			{
				new ContractParamListEditorDialog( "Редактор параметра типа \"Список\"", data ).open();
				refreshPanels();
			}
			else if( parameterType == EntitySpecAttrType.TEXT.getCode() )
			{
				// Starts in-cell editing; committing the cell fires the model listener, which
				// saves the text.
				tableObjectParameters.editCellAt( row, 1 );
			}
			else if( parameterType == EntitySpecAttrType.BOOLEAN.getCode() )
			{
				// Flips the stored flag: true becomes false and false becomes true. Writing it
				// fires the model listener, which saves the new value.
				tableObjectParameters.setValueAt( ( ( Boolean ) tableObjectParameters.getValueAt( row, 1 ) ).booleanValue()
					? Boolean.FALSE
					: Boolean.TRUE, row, 1 );
			}
		}
	}

	public void setContractObjectEditor( final ContractObjectEditor contractObjectEditor )
	{
		this.contractObjectEditor = contractObjectEditor;
	}

	private void refreshPanels()
	{
		// Reloads this table first, then the owning editor; contractObjectEditor must be non-null
		// here.
		trySetData();
		contractObjectEditor.setData();
	}

	private void renewHistoryTable( int parameterId, int parameterType )
	{
		tryCall( () ->
		{
			final ContractObjectService contractObjectService = getContext()
				.getWebService( ContractObjectService.class );

			historyTableModel.setData( contractObjectService.objectParameterHistoryList( getContext().getContractId(),
				id, parameterId, parameterType ) );
			// Stored only after the history list has loaded, so a failed load leaves the previous
			// selection in place.
			selectedPid = parameterId;
			selectedPt = parameterType;
		} );
	}

	protected void clearContractHistory()
	{
		// YES_OPTION has the same value as OK_OPTION, so pressing OK in this OK/Cancel dialog
		// confirms.
		if( JOptionPane.showConfirmDialog( JOptionPane.getRootFrame(),
			"Вы уверены, что хотите очистить историю данного параметра?", "Подтверждение",
			JOptionPane.OK_CANCEL_OPTION ) == JOptionPane.YES_OPTION )
		{
			tryCall( () ->
			{
				getContext().getWebService( ContractObjectService.class ).objectParameterHistoryClear(
					getContext().getContractId(), id, selectedPid, selectedPt );

				// Reloads the history of the same parameter, so the cleared list is shown right
				// away.
				renewHistoryTable( selectedPid, selectedPt );
			} );
		}
	}

	class ObjectParamHistoryTableModel
		extends BGTableModel<ParameterHistoryEntry>
	{
		public ObjectParamHistoryTableModel()
		{
			super( ObjectParamEditor.class.getName() );
		}

		@Override
		protected void initColumns()
		{
			addColumn( "Дата изменения", 100, 150, 200, "date", true,
				HorizontalAlignmentTableCellRenderer.CENTER() );
			addColumn( "Установленное значение", 10, 500, -1, "value", true,
				HorizontalAlignmentTableCellRenderer.LEFT() );
			addColumn( "Кто изменил", 100, 150, 200, "user", true,
				HorizontalAlignmentTableCellRenderer.CENTER() );
		}

		@Override
		public Object getValue( final ParameterHistoryEntry val, final int column )
			throws Exception
		{
			Object value;
			switch( column )
			{
				case 0:
					value = TimeUtils.formatFullDate( val.getDate() );
					break;
				case 1:
					// Display depends on the type of the parameter whose history is shown: for
					// type code 3 a null value reads "[УДАЛЕНО]", and for code 5 the value "1"
					// reads "Включено" and any other value "Отключено".
					if( selectedPt == 3 )
					{
						value = val.getValue() == null ? "[УДАЛЕНО]" : val.getValue();
					}
					else if( selectedPt == 5 )
					{
						value = "1".equals( val.getValue() ) ? "Включено" : "Отключено";
					}
					else
					{
						value = val.getValue();
					}
					break;
				case 2:
					// The user is stored as a string; a value that isn't a number becomes -2 for
					// the lookup, and a user who isn't found is shown as "Не известно".
					value = Optional
						.ofNullable( ( getUserInfoDirectory().getDirectoryItem( Utils.parseInt(
							val.getUser(), -2 ) ) ) )
						.map( userInfo -> userInfo.getName() )
						.orElse( "Не известно" );
					break;
				default:
					value = super.getValue( val, column );
			}
			return value;
		}
	}
}
