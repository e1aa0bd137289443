/*
 * Manages which parameters are linked to each contract object type, and in what order. A vertical
 * split shows the type list on top and, below it, the selected type's parameter table with a
 * vertical toolbar plus an editor row that is hidden until needed. Selecting a type loads its
 * parameters; toolbar commands reach actionPerformed, which dispatches to add, delete and move.
 * Each of these calls ContractObjectService for the type currently selected in the list and then
 * reloads the table through showParams.
 */
package ru.seltevo.bgbilling.kernel.contract.object.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;

import ru.seltevo.bgbilling.client.common.BGDialogToolBar;
import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.client.common.BGSplitPaneNoBorder;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.DecimalTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.model.BGUListItem;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ObjectTypeParameter;
import ru.seltevo.bgbilling.kernel.contract.object.common.service.ContractObjectService;
import ru.seltevo.common.client.BGButtonPanelOkCancel;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.list.BGUList;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.IdTitle;

public class ObjectTypeParamDirectory
    extends BGPanel
    implements ActionListener
{
    private BGUList<BGUListItem> typeList;
    private BGUComboBox<IdTitle> paramSelectComboBox;

    private JPanel editor;

    private ObjectTypeParamTableModel tableModel;
    private ContractObjectService contractObjectService;

    public ObjectTypeParamDirectory()
    {
        typeList = new BGUList<>();
        // Raw constructor: the combo box is created without a type argument and is then assigned
        // to a BGUComboBox<IdTitle> field.
        paramSelectComboBox = new BGUComboBox();
        editor = new JPanel( new GridBagLayout() );
        tableModel = new ObjectTypeParamTableModel( ObjectTypeParamTableModel.class.getName() );
        jbInit();
        // The add-parameter editor starts hidden; only startParamAdd shows it.
        editor.setVisible( false );
    }

    private void jbInit()
    {
        BGUTable paramTable = new BGUTable( tableModel );
        paramTable.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );

        BGDialogToolBar toolBar = new BGDialogToolBar();
        // This panel is the toolbar's listener, so the button commands named below arrive in
        // actionPerformed.
        toolBar.setDefaultButtons( this );
        toolBar.setToolBar( new String[]{"newItem", "deleteItem", "separator", "upItem", "downItem"} );
        toolBar.setFloatable( false );
        toolBar.setOrientation( SwingConstants.VERTICAL );

        JPanel paramViewer = new JPanel( new GridBagLayout() );
        paramViewer.add( toolBar, new GridBagConstraints( 0, 0, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        paramViewer.add( new JScrollPane( paramTable ), new GridBagConstraints( 1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
        paramViewer.add( editor, new GridBagConstraints( 0, 1, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

        BGSplitPaneNoBorder mainSplit = new BGSplitPaneNoBorder( JSplitPane.VERTICAL_SPLIT, new JScrollPane( typeList ), paramViewer, 500L );

        editor.add( new JLabel( "Параметр: " ), new GridBagConstraints( 0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 5, 5, 0 ), 0, 0 ) );
        editor.add( paramSelectComboBox, new GridBagConstraints( 1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 10 ), 0, 0 ) );

        BGButtonPanelOkCancel okCancel = new BGButtonPanelOkCancel();
        okCancel.addActionListener( e -> stopParamAdd( e.getActionCommand().equals( "ok" ) ) );
        editor.add( okCancel, new GridBagConstraints( 2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 5, 5, 5 ), 0, 0 ) );


        // Reacts only to the final selection event, so the parameter table is loaded once per
        // selection change rather than for every intermediate adjusting event.
        typeList.addListSelectionListener( e -> {
            if( !e.getValueIsAdjusting() )
                showParams();


        } );
        setLayout( new GridBagLayout() );
        add( mainSplit, new GridBagConstraints( 0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
    }

    public void setData()
        throws Exception
    {
        // get all object types
        typeList.setData( getContractObjectService().objectTypeList( false ).stream().map( a -> new BGUListItem( a ) ).toList() );
    }

    /**
     * Loads the selected type's parameters into the table and hides the editor, so any
     * half-finished add is discarded when the type changes or after a change is saved. Without a
     * selected type it does nothing.
     */
    private void showParams()
    {
        typeList.optSelectedValue().ifPresent( item ->
            tryCall( () -> {
                tableModel.setData( getContractObjectService().objectTypeParameterList( item.getId() ) );
                editor.setVisible( false );
            } ) );
    }

    /**
     * Display selector
     */
    private void startParamAdd()
    {
        typeList.optSelectedValue().ifPresent( item -> {
            tryCall( () -> {
                List<IdTitle> avaliableTypes = new ArrayList<>();
                // "nothing selected" placeholder
                avaliableTypes.add( BGUComboBox.NO_SELECT_IT );
                // parameters available for the type
                avaliableTypes.addAll( getContractObjectService().getAvailableTypeForObjectType( item.getId() ) );
                paramSelectComboBox.setData( avaliableTypes );
            } );
            // The editor is shown even if loading the choices failed inside tryCall, in which case
            // the combo box keeps its previous data.
            editor.setVisible( true );
        } );
    }

    private void stopParamAdd( boolean add )
    {
        if( add )
        {
            // check
            int selectedParameterId = paramSelectComboBox.getSelectedItem().getId();
            // Ids of zero or below are rejected with an error, and the editor stays open so the
            // user can choose again.
            if( selectedParameterId <= 0 )
            {
                ClientUtils.showErrorMessageDialog( "Выберите параметр!" );
                return;
            }

            typeList.optSelectedValue().ifPresent( item -> {
                tryCall( () -> {
                    // link
                    getContractObjectService().updateLinkParameterWithObjectType( item.getId(), selectedParameterId, true );
                    editor.setVisible( false );
                    // refresh list
                    showParams();
                } );
            } );
        }
        else
        {
            // close editor
            editor.setVisible( false );
        }
    }

    private void deleteParam()
    {
        // Needs both a selected parameter row and a selected type; after the user confirms, the
        // link is removed on the server and the table is reloaded.
        tableModel.optSelectedRow().ifPresent( objectTypeParameter -> {
            // confirm
            if( !ClientUtils.confirmDelete( "привязку параметра к типу" ) )
                return;

            typeList.optSelectedValue().ifPresent( type -> {
                tryCall( () -> {
                    // unlink
                    getContractObjectService().updateLinkParameterWithObjectType( type.getId(), objectTypeParameter.getParameterId(), false );
                    // refresh
                    showParams();
                } );
            } );
        } );
    }

    private void move( boolean up )
    {
        // A missing selection maps to -1, which the guard below treats the same as an invalid id,
        // so nothing is sent to the server.
        int typeId = typeList.optSelectedValue().map( a -> a.getId() ).orElse( -1 );
        int objectTypeParameterId = tableModel.optSelectedRow().map( a -> a.getParameterId() ).orElse( -1 );

        if( typeId > 0 && objectTypeParameterId > 0 )
        {
            tryCall( () -> {
                // move
                getContractObjectService().parameterMoving( typeId, objectTypeParameterId, up );

                // refresh
                showParams();
                // find and select
                List<ObjectTypeParameter> rows = tableModel.getRows();
                // The search stops at the first match from the end of the list; it relies on
                // showParams having already reloaded the rows.
                for( int i = rows.size() - 1; i >= 0; i-- )
                {
                    if( objectTypeParameterId == rows.get( i ).getParameterId() )
                    {
                        tableModel.setSelectedRow( rows.get( i ) );
                        break;
                    }
                }

            } );
        }
    }

    @Override
    public void actionPerformed( ActionEvent actionEvent )
    {
        String command = actionEvent.getActionCommand();

        // Commands that are null or not matched below, such as the separator, are ignored.
        if( command == null )
            return;

        if( command.equals( "newItem" ) )
            startParamAdd();
        else if( command.equals( "deleteItem" ) )
            deleteParam();
        else if( command.equals( "upItem" ) )
            move( true );
        else if( command.equals( "downItem" ) )
            move( false );
    }

    /**
     * Table model
     */
    class ObjectTypeParamTableModel
        extends BGTableModel<ObjectTypeParameter>
    {
        public ObjectTypeParamTableModel( String name )
        {
            super( name );
        }

        protected void initColumns()
        {
            // The ID column shows the linked parameter's id, the same value used when moving,
            // deleting and reselecting rows, not an id of the link itself.
            addColumn( "ID", 80, 80, 80, "parameterId", true, DecimalTableCellRenderer.INTEGER() );
            addColumn( "Тип", 150, 150, 150, "parameterTypeTitle", true, HorizontalAlignmentTableCellRenderer.CENTER() );
            addColumn( "Параметр", -1, -1, -1, "parameterTitle", true, HorizontalAlignmentTableCellRenderer.LEFT() );
        }
    }

    /**
     * Obtains the ContractObjectService port with index 0 through getWebService, assigning it to
     * the field on every call.
     */
    private ContractObjectService getContractObjectService()
    {
        return Optional.ofNullable( contractObjectService )
            .orElse( contractObjectService = getWebService( ContractObjectService.class, 0 ) );
    }

}
