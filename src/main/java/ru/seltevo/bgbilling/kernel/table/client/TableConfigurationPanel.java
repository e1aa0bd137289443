/*
 * A split panel for browsing table configuration. The left side lists components and, below them,
 * the tables of the selected component. The right side shows an implementations table above two
 * tabs that each hold an empty panel. The refresh action fetches the components from TableService
 * and selects the first one, and the list's selection listener then calls setTableList to fetch
 * that component's tables.
 */
package ru.seltevo.bgbilling.kernel.table.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import ru.seltevo.bgbilling.client.common.BGSplitPaneNoBorder;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.kernel.table.common.dto.TableComponentDto;
import ru.seltevo.bgbilling.kernel.table.common.dto.TableDto;
import ru.seltevo.bgbilling.kernel.table.common.dto.TableImplementationDto;
import ru.seltevo.bgbilling.kernel.table.common.service.TableService;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.list.BGUList;
import ru.seltevo.common.client.table.BGTableModel;

public class TableConfigurationPanel
    extends BGUPanel
{

    private TableImplementationTableModel implementationTableModel = new TableImplementationTableModel();
    private JTabbedPane tableImplementationTabbedPane = new JTabbedPane();

    private BGUList<TableComponentDto> componentList = new BGUList<>();
    private BGUList<TableDto> tableList = new BGUList<>();


    @Override
    protected void jbInit()
        throws Exception
    {

        // Both halves come from the helper methods, which also register the list listeners and
        // build the implementations table.
        BGSplitPaneNoBorder splitPane = new BGSplitPaneNoBorder( JSplitPane.HORIZONTAL_SPLIT, getTablePanel(), getTableEditorPanel(), 400L );

        setLayout( new GridBagLayout() );
        add( splitPane, new GridBagConstraints( 0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
    }

    private JPanel getTablePanel() {

        componentList.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        // Reacts only to the final selection event, so dragging across the list fetches tables
        // once instead of once for every intermediate row.
        componentList.addListSelectionListener( e -> {
            if( !e.getValueIsAdjusting() ) {
                setTableList();
            }
        } );

        tableList.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        tableList.addMouseListener( new MouseAdapter() {
            @Override
            public void mouseClicked( MouseEvent e )
            {
                if( SwingUtilities.isLeftMouseButton( e ) ) {
                    if( e.getClickCount() == 2 ) {

                    }
                }

                super.mouseClicked( e );
            }
        } );

        JPanel panel = new JPanel( new GridBagLayout() );
        // Rows stack through the RELATIVE grid row; only the tables list has a vertical weight of
        // 1.0, so extra height goes to it rather than to the component list.
        panel.add( new JLabel( "Компоненты:" ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 8, 0, 3 ), 0, 0 ) );
        panel.add( BGSwingUtilites.wrapScrollPane( componentList, 300, 200 ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 2, 3, 5, 3 ), 0, 0 ) );
        panel.add( new JLabel( "Таблицы:" ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 8, 0, 3 ), 0, 0 ) );
        panel.add( BGSwingUtilites.wrapScrollPane( tableList, 300, 300 ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 2, 3, 3, 3 ), 0, 0 ) );

        return panel;
    }

    private JPanel getTableEditorPanel() {

        BGUTable table = new BGUTable( implementationTableModel );
        table.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );

        tableImplementationTabbedPane.add( "Настройка", new JPanel() );
        tableImplementationTabbedPane.add( "Доступ", new JPanel() );

        JPanel panel = new JPanel( new GridBagLayout() );
        panel.add( new JLabel( "Реализации:" ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 8, 0, 3 ), 0, 0 ) );
        panel.add( BGSwingUtilites.wrapScrollPane( table, 300, 200 ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 2, 3, 3, 3 ), 0, 0 ) );
        // The tab pane is the only component on this side with a vertical weight of 1.0, so it
        // takes the extra height below the implementations table.
        panel.add( tableImplementationTabbedPane, new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 2, 3, 3, 3 ), 0, 0 ) );

        return panel;
    }

    @Override
    protected void initActions() {
        // Replaces the component list and selects index 0; that selection goes through the
        // listener registered in getTablePanel, which loads the component's tables.
        new AbstractBGUPanel.BGActionRefresh( this, e -> {
            componentList.setData( getWebService( TableService.class, 0 ).tableComponentList() );
            componentList.setSelectedIndex( 0 );
        } );
    }

    /**
     * Clears the table list when no component is selected; otherwise, inside tryCall, asks
     * TableService for the tables of the selected component, with its name passed through
     * String.valueOf.
     */
    private void setTableList() {
        TableComponentDto tableComponentDto = componentList.getSelectedValue();
        if( tableComponentDto == null ) {
            tableList.setData( new ArrayList<>() );
            return;
        }
        tryCall( () -> {
            tableList.setData( getWebService( TableService.class, 0 ).tableList( String.valueOf( tableComponentDto.getComponentName() ) ) );
        } );
    }

    /**
     * Model for the implementations table, named after its own class; initColumns adds no columns.
     */
    class TableImplementationTableModel
        extends BGTableModel<TableImplementationDto>
    {

        public TableImplementationTableModel() {
            super( TableImplementationTableModel.class.getName() );
        }

        @Override
        protected void initColumns() {
        }
    }

}
