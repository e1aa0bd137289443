/*
 * Swing tab that shows plugins in a table, with an editor panel below it in a vertical split pane.
 * The refresh action loads all plugins from PlugincfgService into the table model and hides the
 * editor. The edit action, run from the toolbar or by opening a table row, passes the selected
 * plugin's id to the editor, shows it and makes it reload. The editor reaches this tab by casting
 * its parent's parent, so it must stay directly inside the split pane created here.
 */
package ru.seltevo.bgbilling.kernel.admin.plugincfg.client;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

import ru.seltevo.bgbilling.client.common.BGSplitPaneNoBorder;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGUTabPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.common.table.renderer.DecimalTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.admin.plugincfg.common.PluginItem;
import ru.seltevo.bgbilling.kernel.admin.plugincfg.common.PlugincfgService;
import ru.seltevo.common.client.table.BGTableModel;

public class EditorPlugin
    extends BGUTabPanel
{
    /**
     * Passed to the base constructor as this tab's id.
     */
    public static final String TAB_ID = "pluginEditor";

    private BGUTable table;
    private PluginItemTableModel model;
    /**
     * Created once with the tab and reused for every plugin; only the id set on it changes between
     * edits.
     */
    private EditorPluginPanelEditor editorPanel = new EditorPluginPanelEditor();

    private BGSplitPaneNoBorder splitPane = null;

    public EditorPlugin()
    {
        // The no-argument form uses a fixed "admin.plugincfg" context with zero ids.
        this( new ClientContext( "admin.plugincfg", 0, 0, "" ) );
    }

    public EditorPlugin( ClientContext ctx )
    {
        super( ctx, TAB_ID, "Настройки плагинов" );

        model = new PluginItemTableModel( PluginItemTableModel.class.getName() );
        table = new BGUTable( model );

        JPanel tablePanel = new JPanel( new GridBagLayout() );
        tablePanel.setBorder( new BGTitleBorder( "Плагины" ) );
        tablePanel.add( new JScrollPane( table ), new GridBagConstraints( 0, 0, 1, 1, 1,
                                                                         1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                                                         new Insets( 0, 5, 5, 5 ), 0, 0 ) );

        // A fixed 300-pixel minimum and preferred height keep room for the editor when the split
        // pane lays out its parts.
        editorPanel.setMinimumSize( new Dimension( 50, 300 ) );
        editorPanel.setPreferredSize( new Dimension( 50, 300 ) );
        splitPane = new BGSplitPaneNoBorder( JSplitPane.VERTICAL_SPLIT, tablePanel, editorPanel, 310L );

        setLayout( new GridBagLayout() );
        add( splitPane, new GridBagConstraints( 0, 0, 1, 1, 1, 1,
                                                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );

        // Opening a row runs the same "edit" action as the toolbar button.
        ClientUtils.addOpenAction( table, e -> performAction( "edit" ) );
    }

    @Override
    protected void jbInit()
        throws Exception
    {
        // The first load happens here through the same action a user triggers.
        performAction( "refresh" );
    }

    @Override
    protected void initActions()
    {
        // обновление списка плагинов
        new BGActionRefresh( this, e -> {
            // Replaces the whole table content; the editor stays hidden until edit is run again.
            PlugincfgService service = getContext().getWebService( PlugincfgService.class );
            model.setData( service.getPlugins() );
            editorPanel.setVisible( false );
        } );

        new BGActionEdit( this, e -> {
            // With no row selected, the action does nothing.
            PluginItem piCurrent = model.getSelectedRow();
            if( piCurrent != null )
            {
                editorPanel.setId( piCurrent.getId() );
                editorPanel.setVisible( true );
                editorPanel.performAction( "refresh" );
                // The editor is made visible before the reset so the split pane sizes it by its
                // preferred height.
                splitPane.resetToPreferredSizes();
            }
        } );
    }

    /**
     * Column property strings id, enabled, title and name correspond to the PluginItem values used
     * elsewhere through getId, isEnabled, getTitle and getName.
     */
    class PluginItemTableModel extends BGTableModel<PluginItem>
    {
        public PluginItemTableModel( String name )
        {
            super( name );
        }

        @Override
        protected void initColumns()
        {
            addColumn( "Код", 80, 80, 80, "id", false, DecimalTableCellRenderer.INTEGER() );
            addColumn( "Вкл.", Boolean.class, 50, 50, 50, "enabled", false );
            addColumn( "Название", 100, -1, -1, "title", false, HorizontalAlignmentTableCellRenderer.LEFT() );
            addColumn( "GUID", 100, 300, 500, "name", false, HorizontalAlignmentTableCellRenderer.LEFT() );
        }

        @Override
        public Object getValue( PluginItem pluginItem, int column )
            throws Exception
        {
            // Adds nothing to the base lookup.
            return super.getValue( pluginItem, column );
        }
    }
}
