/*
 * Swing admin tab that lists installed modules and plugins from ModuleService in one table and
 * lets the user uninstall, reinstall or install components. The constructor builds the layout and
 * then loads the table. Toolbar commands arrive in actionPerformed as strings. A right-click on
 * selected rows opens a popup built on first use. The inner install dialog splits tab-separated
 * descriptors from componentAvailable into a list of choices; the user moves entries into a
 * selected list, and doApply sends each chosen key to componentInstall. The outer tab and the
 * dialog reach the server through the same moduleService field.
 */
package ru.seltevo.bgbilling.kernel.admin.component.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGTabPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGInstalledModule;
import ru.seltevo.bgbilling.kernel.module.common.service.ModuleService;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.list.BGUList;
import ru.seltevo.common.client.table.BGTableModel;

/**
 * Редактор компонентов (модулей).
 * 
 */
public class ComponentEditor
    extends BGTabPanel
{
    /**
     * Passed to the superclass constructor as this tab's identifier.
     */
    public final static String TAB_ID = "components";

    /**
     * The table shows this model's rows, and delete and reinstall read the current selection from
     * the same model.
     */
    private InstalledComponentTableModel installedTableModel = new InstalledComponentTableModel();
    
    /**
     * Null until getModuleService first runs; after that it holds the port fetched from the
     * context.
     */
    private ModuleService moduleService = null;
    
    /**
     * Created on the first right-click over selected rows and reused afterwards.
     */
    private JPopupMenu popupMenu = null;
    
    public ComponentEditor()
    {
        super( TAB_ID, "Менеджер компонентов" );

        // The table is built and bound to installedTableModel before setData fills that model.
        jbInit();

        setData();
    }

    private void jbInit()
    {
        setLayout( new GridBagLayout() );

        add( getInstalledComponentPanel(), new GridBagConstraints( 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 5, 0, 5 ), 0, 0 ) );
    }

    private JPanel getInstalledComponentPanel()
    {
        BGUTable table = new BGUTable( installedTableModel );

        // Mouse clicks on the table go to tableMouseClicked, which decides whether to show the
        // popup.
        BGSwingUtilites.handleMouseClicked( table, e -> tableMouseClicked( table, e ) );

        JPanel panel = new JPanel( new GridBagLayout() );
        panel.setBorder( new TitledBorder( "Установленные компоненты" ) );
        panel.add( new JScrollPane( table ), new GridBagConstraints( 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5 ), 0, 0 ) );

        return panel;
    }

    private void tableMouseClicked( BGUTable table, MouseEvent e )
    {
        // The menu opens only when the right-click lands on a row that is already selected, so its
        // actions apply to the existing selection.
        if (SwingUtilities.isRightMouseButton( e ) && table.pointOnSelectRows( e.getPoint() )) 
        {
            getPopupMenu().show( table, e.getX(), e.getY() );
        }
    }

    @Override
    public void actionPerformed( ActionEvent e )
    {
        String actionCommand = e.getActionCommand();

        // Four commands are handled: refresh reloads the table, newItem opens the install dialog,
        // editItem only reports that it is unsupported, and deleteItem runs the same removal as
        // the popup; any other command is ignored.
        if( "refresh".equals( actionCommand ) )
        {
            setData();
        }
        else if( "newItem".equals( actionCommand ) )
        {
            new ComponentInstallDialog( "Установка компонентов", "" ).open();
        }
        else if( "editItem".equals( actionCommand ) )
        {
            ClientUtils.showMessageDialog( "Операция не поддерживается" );
        }
        else if( "deleteItem".equals( actionCommand ) )
        {
            componentDelete();
        }
    }

    @Override
    public void setData()
    {
        tryCall( () -> 
        {            
            // Modules come first and plugins after them, in one list, so both kinds share one
            // table.
            List<BGInstalledModule> data = new ArrayList<>();
            data.addAll( getModuleService().installedModuleList() );
            data.addAll( getModuleService().installedPluginList() );
            
            // The model is replaced only after both service calls return, so a failure in either
            // leaves the previous rows in place.
            installedTableModel.setData( data );
        } );
    }
    
    private ModuleService getModuleService()
    {
        // Port index 0 of ModuleService is taken from the context and assigned to moduleService.
        return Optional.ofNullable( moduleService ).orElse( moduleService = getContext().getPort( ModuleService.class, 0 ) );
    }
    
    private JPopupMenu getPopupMenu()
    {
        if( popupMenu == null )
        {
            popupMenu = new JPopupMenu();

            // Both menu items act on installedTableModel's selection at the moment they are
            // clicked, not at the moment the menu opened.
            popupMenu.add( "Удалить компонент(ы)" ).addActionListener( e -> componentDelete() );
            popupMenu.add( "Переустановить компонент(ы)" ).addActionListener( e -> componentReinstall() );
        }

        return popupMenu;
    }
    
    private void componentReinstall()
    {
        // Each selected row is confirmed and reinstalled on its own. Declining one skips only that
        // row, and the restart notice appears after each successful call.
        for( BGInstalledModule installedModule : installedTableModel.getSelectedRows() )
        {
            if( ClientUtils.confirm( String.format( "Переустановить компонент - %s", installedModule.getTitle() ), "Подтверждение операции" ) )
            {
                tryCall( () ->
                {
                    // Reinstall passes the module id, while uninstall in componentDelete passes
                    // the name.
                    getModuleService().componentReinstall( installedModule.getId() );
                    ClientUtils.showMessageDialog( "Для завершения операции требуется перезагрузить сервер биллинга" );
                } );
            }
        }
    }

    private void componentDelete()
    {
        // Each selected row asks for separate delete confirmation, and a refused row is left
        // alone.
        for( BGInstalledModule installedModule : installedTableModel.getSelectedRows() )
        {
            if( ClientUtils.confirmDelete( installedModule.getTitle() ) )
            {
                tryCall( () ->
                {
                    getModuleService().componentUninstall( installedModule.getName() );
                });
            }
        }

        // The table reloads once after the loop, even when every row was declined or failed.
        setData();
    }

    /**
     * Диалог установки компонентов.
     */
    class ComponentInstallDialog
        extends BGEditorDialog<String>
    {
        /**
         * Entries the user has chosen to install; doApply reads this list's model.
         */
        private BGUList<KeyValue> selectedComponent = new BGUList<>();
        /**
         * Entries offered for installation, filled in doDialogPanel from componentAvailable.
         */
        private BGUList<KeyValue> availableComponent = new BGUList<>();
        /**
         * Read-only text area in the fourth column; getComponentInfoPanel sets up its wrapping and
         * margins.
         */
        private JTextArea data = new JTextArea( 30, 40 );

        public ComponentInstallDialog( String title, String data )
        {
            super( title, data );
        }

        @Override
        public void doDialogPanel()
        {
            // If componentAvailable fails inside tryCall, availableComponent keeps no entries, but
            // the panels below are still added.
            tryCall( () ->
            {
                List<KeyValue> data = new ArrayList<>();
                getModuleService().componentAvailable().forEach( v ->
                {
                    // Each descriptor is a tab-separated set of prefixed fields, in any order. For
                    // example, "name:inet\ttype:module\tzipName:inet.zip" gives key "inet.zip" and
                    // label "[module] inet".
                    String[] keyValues = v.split( "\t" );

                    String name = null;
                    String zipName = null;
                    String type = null;

                    for( int index = 0; index < keyValues.length; index++ )
                    {
                        if( keyValues[index].startsWith( "type:" ) )
                        {
                            // substring(5) removes the five characters of "type:"; "name:" also
                            // has five and "zipName:" has eight.
                            type = keyValues[index].substring( 5 );

                            // компоненты типа app пропускаются
                            if( "app".equals( type ) )
                            {
                                // This return leaves only the lambda for the current descriptor,
                                // so the app entry is skipped and the remaining descriptors are
                                // still parsed.
                                return;
                            }
                        }
                        else if( keyValues[index].startsWith( "name:" ) )
                        {
                            name = keyValues[index].substring( 5 );
                        }
                        else if( keyValues[index].startsWith( "zipName:" ) )
                        {
                            zipName = keyValues[index].substring( 8 );
                        }
                    }
                    // Descriptors without a name field are dropped. A missing zipName gives a null
                    // key, and a missing type shows as "[null]" in the label.
                    if( name != null )
                    {
                        data.add( new KeyValue( zipName, "[" + type + "] " + name ) );
                    }
                } );

                availableComponent.setData( data );
            } );

            // With gridx RELATIVE and gridy 0, the four panels sit in one row from left to right:
            // selected list, move buttons, available list, info area.
            panel.add( getSelectedComponentPanel(), new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
            panel.add( getManageButtonPanel(), new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 10, 3, 0, 3 ), 0, 0 ) );
            panel.add( getAvailableComponentPanel(), new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
            panel.add( getComponentInfoPanel(), new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 5, 0, 0 ), 0, 0 ) );
        }

        private JPanel getSelectedComponentPanel()
        {
            JPanel panel = new JPanel( new GridBagLayout() );

            panel.add( new JLabel( "Выбранные компоненты:" ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
            panel.add( getJScrollPane( selectedComponent ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

            return panel;
        }

        private JPanel getManageButtonPanel()
        {
            JButton aButton = new JButton( "<<<" );
            // "<<<" moves the entries chosen in the available list on the right into the selected
            // list on the left; ">>>" moves them back.
            aButton.addActionListener( event -> componentMove( availableComponent, selectedComponent ) );
            JButton dButton = new JButton( ">>>" );
            dButton.addActionListener( event -> componentMove( selectedComponent, availableComponent ) );

            JPanel panel = new JPanel( new GridBagLayout() );
            panel.add( aButton, new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
            panel.add( dButton, new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
            // The glue takes the spare vertical space, which keeps both buttons at the top of the
            // column.
            panel.add( Box.createGlue(), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5 ), 0, 0 ) );

            return panel;
        }

        private JPanel getAvailableComponentPanel()
        {
            JPanel panel = new JPanel( new GridBagLayout() );

            panel.add( new JLabel( "Доступные компоненты:" ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
            panel.add( getJScrollPane( availableComponent ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

            return panel;
        }

        private JPanel getComponentInfoPanel()
        {
            data.setMargin( new Insets( 3, 3, 3, 3 ) );
            // Long lines break at word boundaries, and the text cannot be edited.
            data.setLineWrap( true );
            data.setWrapStyleWord( true );
            data.setEditable( false );

            JPanel panel = new JPanel( new GridBagLayout() );

            panel.add( new JLabel( "Информация о компоненте:" ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
            panel.add( new JScrollPane( data ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

            return panel;
        }

        private void componentMove( BGUList<KeyValue> from, BGUList<KeyValue> to )
        {
            // getSelectedValuesList returns a separate list, so removing elements from the source
            // model during the loop does not disturb the iteration. Moved entries are appended to
            // the end of the target.
            for( KeyValue keyValue : from.getSelectedValuesList() )
            {
                to.getModel().addElement( keyValue );
                from.getModel().removeElement( keyValue );
            }
        }

        private JScrollPane getJScrollPane( JComponent component )
        {
            // Every list in the dialog is wrapped with the same 350 by 300 size.
            return BGSwingUtilites.wrapScrollPane( component, 350, 300 );
        }

        @Override
        public boolean doApply()
            throws Exception
        {
            // Entries are copied in the selected list's display order, which is also the install
            // order.
            List<KeyValue> keyValues = new ArrayList<KeyValue>();
            for( int index = 0; index < selectedComponent.getModel().getSize(); index++ )
            {
                keyValues.add( selectedComponent.getModel().getElementAt( index ) );
            }

            if( keyValues.isEmpty() )
            {
                ClientUtils.showErrorMessageDialog( "Не выбранны компоненты" );
                // With nothing selected, the method shows an error and returns false without
                // calling the service.
                return false;
            }
            else
            {
                for( KeyValue keyValue : keyValues )
                {
                    // Each install sends the entry's key, which is the zipName parsed in
                    // doDialogPanel. An exception here leaves doApply, so the entries after it are
                    // not installed.
                    getModuleService().componentInstall( keyValue.getKey() );
                }
            }

            return true;
        }
    }
    
    class InstalledComponentTableModel
        extends BGTableModel<BGInstalledModule>
    {
        public InstalledComponentTableModel()
        {
            // The class name is passed to BGTableModel as this model's identifier.
            super( InstalledComponentTableModel.class.getName() );
        }

        @Override
        protected void initColumns()
        {
            addColumnId();
            // The last four columns use -1 as the third width value, while the earlier ones pass
            // fixed figures.
            addColumn( "Тип", 100, 100, 100, "type", true, HorizontalAlignmentTableCellRenderer.CENTER() );
            addColumn( "Статус", 150, 150, 150, "status", true, HorizontalAlignmentTableCellRenderer.CENTER() );
            addColumn( "Имя", 200, 250, 300, "name", true, HorizontalAlignmentTableCellRenderer.LEFT() );
            addColumn( "Название", 100, 100, -1, "title", true, HorizontalAlignmentTableCellRenderer.LEFT() );
            addColumn( "Пакет (клиент)", 100, 100, -1, "packageClient", true, HorizontalAlignmentTableCellRenderer.LEFT() );
            addColumn( "Пакет (сервер)", 100, 100, -1, "packageServer", true, HorizontalAlignmentTableCellRenderer.LEFT() );
        }
        
        @Override
        public Object getValue( BGInstalledModule val, int column )
            throws Exception
        {
            String identifier = getIdentifier( column );
            
            // Every row gets the fixed status "установлен" because the table lists only installed
            // components; all other columns are filled by the superclass.
            if( "status".equals( identifier ) )
            {
                return "установлен";                
            }
            else
            {
                return super.getValue( val, column );
            }
        }
    }
}
