/*
 * A control-panel tab that lists update units from the server in a paged table, filtered by
 * component and by status. The filter row holds two combo boxes and the pager. The refresh action
 * reloads the component list from ModuleService and then calls setData. setData queries
 * UpdaterService with the selected component key, the selected status key and the current page,
 * and pushes the returned list and page back into the table model and the pager. The layout code
 * and these data calls share the combos, the pager and the table model as fields.
 */
package ru.seltevo.bgbilling.kernel.update.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import org.json.JSONObject;

import ru.seltevo.bgbilling.client.common.BGControlPanelPages;
import ru.seltevo.bgbilling.client.common.BGUTabPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.module.common.service.ModuleService;
import ru.seltevo.bgbilling.kernel.update.common.bean.UpdaterUnitState;
import ru.seltevo.bgbilling.kernel.update.common.dto.UpdaterUnitItem;
import ru.seltevo.bgbilling.kernel.update.common.service.UpdaterService;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.SearchResult;

public class Updater
    extends BGUTabPanel
{

    /**
     * Tab identifier handed to the base panel together with the visible title.
     */
    public static final String TAB_ID = "updater";

    /**
     * Component keys are "name:id" strings rebuilt on each refresh; status keys are enum names;
     * both lists start with the no-selection entry.
     */
    private BGUComboBox<KeyValue> components = new BGUComboBox<>();
    private BGUComboBox<KeyValue> status = new BGUComboBox<>();

    private BGControlPanelPages pages = new BGControlPanelPages();

    /**
     * Created through getTableModel while the table panel is built; setData writes into this
     * field, so the table panel must exist before data is loaded.
     */
    private UpdaterUnitTableModel tableModel;

    public Updater()
    {
        // Builds a context for the "kernel.update" module so the tab can be created without one
        // being supplied.
        this( new ClientContext( "kernel.update", 0, 0, "" ) );
    }

    public Updater( ClientContext clientContext )
    {
        super( clientContext, TAB_ID, "Обновления" );
    }

    @Override
    protected void jbInit()
        throws Exception
    {
        // Single column: the filter row takes no extra height (weighty 0), and the table row takes
        // all of it (weighty 1).
        setLayout( new GridBagLayout() );

        add( getFilterPanel(),
             new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                                     GridBagConstraints.BOTH, new Insets( 5, 3, 3, 3 ), 0, 0 ) );
        add( getUpdaterUnitItemTablePanel(),
             new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
                                     GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

        // Requests the "refresh" action once the layout exists, so the combos and table are filled
        // when the tab opens.
        performAction( "refresh" );
    }

    @Override
    protected void initActions()
    {
        new AbstractBGUPanel.BGActionRefresh( this, e -> {
            // The component list is rebuilt on every refresh: the no-selection entry first, then
            // one entry per module, keyed "name:id" and labelled by title, e.g. a module named
            // "mod" with id 3 gets the key "mod:3".
            List<KeyValue> componentData = new ArrayList<>();
            componentData.add( BGUComboBox.NO_SELECT_KV );
            componentData.addAll( this.<ModuleService> getWebService( ModuleService.class, 0 ).moduleList().stream() //
                .map( a -> new KeyValue( a.getName() + ":" + a.getId(), a.getTitle() ) ).toList() );

            components.setData( componentData );

            // The table is loaded only after the combo has new data, so the search uses the
            // current selection.
            setData();
        } );
    }

    private JPanel getFilterPanel()
    {
        // Status choices come from UpdaterUnitState, with each constant's name as both key and
        // label, so the key sent to the server is the enum name.
        final List<KeyValue> statusData = new ArrayList<>();
        statusData.add( BGUComboBox.NO_SELECT_KV );
        statusData.addAll(
            Arrays.asList( UpdaterUnitState.values() ).stream().map( a -> new KeyValue( a.name(), a.name() ) ).toList() );
        status.setData( statusData );

        final JPanel main = new JPanel( new GridBagLayout() );

        main.add( new JLabel( "Компонент:" ),
                  new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                                          GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 0, 0 ), 0, 0 ) );
        main.add( components,
                  new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                                          GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 0, 0 ), 0, 0 ) );

        main.add( new JLabel( "Статус:" ),
                  new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
                                          GridBagConstraints.HORIZONTAL, new Insets( 0, 15, 0, 0 ), 0, 0 ) );
        main.add( status,
                  new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
                                          GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 0, 0 ), 0, 0 ) );

        // Glue with weightx 1 takes up the spare width, pushing the pager to the right edge while
        // the labels and combos keep their preferred size.
        main.add( Box.createGlue(),
                  new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 1.0, 0, GridBagConstraints.CENTER,
                                          GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        main.add( pages,
                  new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
                                          GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

        return main;
    }

    private JPanel getUpdaterUnitItemTablePanel()
    {
        final BGUTable table = new BGUTable( getTableModel() );
        // Only one row can be selected at a time.
        table.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );

        int gridy = 0;

        final JPanel main = new JPanel( new GridBagLayout() );

        // The scroll pane fills the whole panel in both directions.
        main.add( new JScrollPane( table ),
                  new GridBagConstraints( 0, gridy++, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                                          GridBagConstraints.BOTH, new Insets( 5, 3, 3, 3 ), 0, 0 ) );

        return main;
    }

    private void setData()
    {
        tryCall( () -> {

            // The selected keys, including the no-selection entry's key, go to the server
            // unchanged along with the pager's current page; the page returned by the server then
            // replaces the local one, so the pager shows what was actually loaded.
            SearchResult<UpdaterUnitItem> searchResult =
                this.<UpdaterService> getWebService( UpdaterService.class, 0 ).updaterUnitItemSearch(
                    components.getSelectedItem().getKey(), status.getSelectedItem().getKey(), pages.getPage() );

            tableModel.setData( searchResult.getList() );
            pages.setPage( searchResult.getPage() );

        } );
    }

    private UpdaterUnitTableModel getTableModel()
    {
        return Optional.ofNullable( tableModel ).orElse( tableModel = new UpdaterUnitTableModel() );
    }

    class UpdaterUnitTableModel
        extends BGTableModel<UpdaterUnitItem>
    {

        public UpdaterUnitTableModel()
        {
            super( UpdaterUnitTableModel.class.getName() );
        }

        @Override
        protected void initColumns()
        {
            // Column order here is display order; the string before true is the identifier that
            // getValueAt compares against.
            addColumn( "Название", 200, 200, -1, "title", true, HorizontalAlignmentTableCellRenderer.LEFT() );
            addColumn( "Компонент [ID#]", 250, 250, 250, "component", true, HorizontalAlignmentTableCellRenderer.LEFT() );
            addColumn( "Время запуска", 180, 180, 180, "lastRunTime", true,
                       HorizontalAlignmentTableCellRenderer.CENTER() );
            addColumn( "Статус", 100, 100, 100, "state", true, HorizontalAlignmentTableCellRenderer.CENTER() );
            addColumn( "UUID", 300, 300, 300, "uuid", true, HorizontalAlignmentTableCellRenderer.LEFT() );
        }

        @Override
        public Object getValueAt( final UpdaterUnitItem updaterUnitItem, final int column )
            throws Exception
        {
            // Only the "component" column is computed, as the name plus the unit ID in brackets:
            // name "mod" and ID 7 give "mod [#7]", and a null ID gives just "mod". Every other
            // column is left to the base model.
            final String identifier = getIdentifier( column );
            if( "component".equals( identifier ) )
                return updaterUnitItem.getComponentName()
                    + ( updaterUnitItem.getUnitId() != null ? " [#" + updaterUnitItem.getUnitId() + "]" : "" );

            return super.getValueAt( updaterUnitItem, column );
        }

    }

    class UpdaterLogData
    {
        private String data;
        private JSONObject json;

        public UpdaterLogData( String data )
        {
            this.data = data;
        }

        public JSONObject getJson()
        {
            // The string is parsed on the first call and the parsed object is reused afterwards; a
            // malformed string makes org.json throw at that first call.
            if( json == null )
                json = new JSONObject( data );

            return json;
        }
    }
}
