/*
 * Lists contract object types in a single-selection table and lets the user create, edit and
 * delete them through a modal editor. The table is loaded from
 * ContractObjectService.objectTypeList(false), and each successful change (delete or apply) calls
 * setData again so the table reflects the server state. Mouse clicks handled by
 * handleLDMouseClicked and the inherited editItem both lead to ObjectTypeEditor. New and existing
 * types go through the same objectTypeUpdate call, and the editor also lets the user pick the
 * modules a type belongs to.
 */
package ru.seltevo.bgbilling.kernel.contract.object.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.util.Optional;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import ru.seltevo.bgbilling.client.common.BGControlPanelListSelect;
import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.field.BGTextArea;
import ru.seltevo.bgbilling.client.common.field.BGTextField;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.model.BGUListItem;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ObjectType;
import ru.seltevo.bgbilling.kernel.contract.object.common.service.ContractObjectService;
import ru.seltevo.bgbilling.kernel.module.common.service.ModuleService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.table.BGTableModel;

public class ObjectTypeDirectory
    extends BGPanel
{
    private ObjectTypeTableModel objectTypeTableModel;
    private ContractObjectService contractObjectService;

    public ObjectTypeDirectory()
    {
        // The model must exist before jbInit, because jbInit builds the table on top of it.
        objectTypeTableModel = new ObjectTypeTableModel();
        jbInit();
    }

    private void jbInit()
    {
        final BGUTable table = new BGUTable( objectTypeTableModel );
        table.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );

        // Clicks handled by handleLDMouseClicked open the editor for the selected row, the same
        // path as the inherited edit action.
        BGSwingUtilites.handleLDMouseClicked( table, e -> editItem() );

        setLayout( new GridBagLayout() );
        add( new JScrollPane( table ), new GridBagConstraints( 0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
    }

    /**
     * Replaces every table row with the server's current list of object types, passing false to
     * objectTypeList; any service exception propagates to the caller.
     */
    public void setData()
        throws Exception
    {
        objectTypeTableModel.setData( getContractObjectService().objectTypeList( false ) );
    }

    @Override
    public void deleteItem()
    {
        // A null row means nothing is selected, and the method then does nothing at all, not even
        // asking for confirmation.
        ObjectType objectType = objectTypeTableModel.getSelectedRow();

        if( objectType != null && JOptionPane.showConfirmDialog( JOptionPane.getRootFrame(), "Удалить тип?", "Удаление", JOptionPane.YES_NO_OPTION ) == JOptionPane.YES_OPTION )
        {
            // The table is reloaded only after the delete call succeeds; a failure inside tryCall
            // skips setData and leaves the table as it was.
            tryCall( () -> {
                getContractObjectService().objectTypeDelete( objectType.getId() );
                setData();
            } );
        }
    }

    @Override
    public void editItem()
    {
        // With no row selected, an error dialog asks the user to pick a type instead of opening an
        // empty editor.
        objectTypeTableModel.optSelectedRow()
            .ifPresentOrElse( objectType -> new ObjectTypeEditor( "Редактор типа объекта", objectType ).open(),
                () -> ClientUtils.showErrorMessageDialog( "Выберите тип для редактирования" ) );
    }

    @Override
    public void newItem()
    {
        // A fresh ObjectType is given to the same editor, so saving a new type also goes through
        // objectTypeUpdate.
        new ObjectTypeEditor( "Новый тип объекта", new ObjectType() ).open();
    }

    class ObjectTypeTableModel
        extends BGTableModel<ObjectType>
    {
        public ObjectTypeTableModel()
        {
            super( ObjectTypeTableModel.class.getName() );
        }

        protected void initColumns()
        {
            addColumnId();
            // Columns are bound to ObjectType properties by name (title, nameMakros, comment,
            // hidden), so renaming a bean property breaks the matching column.
            addColumn( "Название", 100, 300, 500, "title", true, HorizontalAlignmentTableCellRenderer.LEFT() );
            addColumn( "Макрос", 100, 500, 800, "nameMakros", true, HorizontalAlignmentTableCellRenderer.LEFT() );
            addColumn( "Комментарий", -1, -1, -1, "comment", true, HorizontalAlignmentTableCellRenderer.LEFT() );
            addColumn( "Скрытый", 80, 80, 80, "hidden", true );
        }
    }

    /**
     * Edits one ObjectType: the fields are filled from data in doDialogPanel and written back in
     * doApply before the whole object is sent to the server.
     */
    class ObjectTypeEditor
        extends BGEditorDialog<ObjectType>
    {
        private BGTextField titleField;
        private BGTextField macrosField;
        private BGTextArea commentTextArea;
        private JCheckBox hiddenCheckBox;
        private BGControlPanelListSelect modules;

        public ObjectTypeEditor( String title, ObjectType data )
        {
            super( title, data );
            titleField = new BGTextField( 40 );
            macrosField = new BGTextField( 40 );
            commentTextArea = new BGTextArea( 4, 40 );
            hiddenCheckBox = new JCheckBox( "Скрыт" );
            modules = new BGControlPanelListSelect();

        }

        public void doDialogPanel()
        {
            panel.setLayout(new GridLayout(1,2, 10, 0));
            panel.add( getLeftPanel());
            panel.add( getRightPanel());
            tryCall(() -> {
                // The module list comes from ModuleService port 0; if that call fails, tryCall
                // absorbs the failure and the fields below are still filled.
                modules.getList().setData(ObjectTypeDirectory.this.getContext().getPort(ModuleService.class, 0).moduleList().stream().map( a -> new BGUListItem(a) ).toList());
            });
            titleField.setText( data.getTitle() );
            macrosField.setText( data.getNameMakros() );
            commentTextArea.setText( data.getComment() );
            hiddenCheckBox.setSelected( data.isHidden() );
            // The module list is filled first, so the type's stored module list, converted by
            // Utils.toString, is applied to a list that already holds items.
            modules.setListValues( Utils.toString( data.getModuleList()) );
        }

        private JPanel getLeftPanel()
        {
            JPanel panel = new JPanel( new GridBagLayout() );
            panel.add( new JLabel( "Название: " ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 5, 0, 0 ), 0, 0 ) );
            panel.add( titleField, new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 2, 0, 0, 0 ), 0, 0 ) );
            panel.add( new JLabel( "Макрос: " ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 5, 0, 0 ), 0, 0 ) );
            panel.add( macrosField, new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 2, 0, 0, 0 ), 0, 0 ) );
            panel.add( new JLabel( "Комментарий: " ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 5, 0, 0 ), 0, 0 ) );
            // Only the comment area gets vertical weight 1.0, so extra dialog height goes to it
            // while the other rows keep their natural height.
            panel.add( BGSwingUtilites.wrapScrollPane( commentTextArea, 400, 80 ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
            panel.add( hiddenCheckBox, new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets( 5, 0, 0, 0 ), 0, 0 ) );
            return panel;
        }

        private JPanel getRightPanel()
        {
            JPanel panel = new JPanel( new GridBagLayout() );
            panel.add( new JLabel( "Модули: " ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 5, 0, 0 ), 0, 0 ) );
            panel.add( modules, new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 2, 0, 0, 0 ), 0, 0 ) );
            return panel;
        }


        @Override
        public boolean doApply()
            throws Exception
        {
            String title = titleField.getText();
            // A blank title stops the save: an error is shown, false is returned and data is not
            // changed.
            if( Utils.isBlankString( title ))
            {
                ClientUtils.showErrorMessageDialog( "Введите название!" );
                return false;
            }
            // data is changed before the server call, so if objectTypeUpdate fails the in-memory
            // object still holds the edited values.
            data.setTitle( title );
            data.setNameMakros( macrosField.getText() );
            data.setComment( commentTextArea.getText() );
            data.setHidden( hiddenCheckBox.isSelected() );
            // The selected module ids replace the type's whole module list rather than being added
            // to it.
            data.setModuleList( modules.getListIds() );

            // The result comes from tryCallBoolean, and the directory table is reloaded only after
            // the update call succeeds.
            return tryCallBoolean( () -> {
                ObjectTypeDirectory.this.getContractObjectService().objectTypeUpdate( data );
                ObjectTypeDirectory.this.setData();
            } );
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
