/*
 * Panel that edits one plugin's enabled flag and configuration text. The owning tab calls setId
 * and then fires refresh, which loads the plugin from PlugincfgService into the checkbox and text
 * pane and keeps it in current. The button panel maps reset to refresh, ok to updateData and
 * cancel to hiding the panel. updateData saves the values, reloads the owning tab, then starts or
 * stops the plugin in the client's plugin manager to match the checkbox. Finally it publishes an
 * event so menus and toolbars can update.
 */
package ru.seltevo.bgbilling.kernel.admin.plugincfg.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;
import javax.swing.JScrollPane;

import org.bushe.swing.event.EventBus;

import ru.seltevo.bgbilling.client.common.BGConfigEditorPane;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.event.UpdateMenuTolbarEvent;
import ru.seltevo.bgbilling.kernel.admin.plugincfg.common.PluginItem;
import ru.seltevo.bgbilling.kernel.admin.plugincfg.common.PlugincfgService;
import ru.seltevo.bgbilling.kernel.plugin.client.BGPluginClient;
import ru.seltevo.bgbilling.kernel.plugin.client.BGPluginManagerClient;
import ru.seltevo.bgbilling.kernel.plugin.client.inpoint.OnStart;
import ru.seltevo.bgbilling.kernel.plugin.client.inpoint.OnStop;
import ru.seltevo.common.client.BGButtonPanelRestoreOkCancelHelp;

public class EditorPluginPanelEditor
    extends BGUPanel
{
    private JCheckBox enable = new JCheckBox( "включен" );
    private BGButtonPanelRestoreOkCancelHelp bGControlPanel = new BGButtonPanelRestoreOkCancelHelp();
    private BGConfigEditorPane configData = new BGConfigEditorPane();

    /**
     * Stays -1 until setId runs; refresh must follow setId and come before updateData, because
     * updateData reads the plugin name from current, which only refresh fills.
     */
    private int currentId = -1;
    private PluginItem current = null;

    public EditorPluginPanelEditor()
    {
        this.setLayout( new GridBagLayout() );
        this.add( enable, new GridBagConstraints( 0, 0, 1, 1, 1, 0,
                                                  GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                                  new Insets( 0, 5, 5, 5 ), 0, 0 ) );
        this.add( new JScrollPane( configData ), new GridBagConstraints( 0, 1, 1, 1, 1, 1,
                                                                         GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                                                         new Insets( 0, 5, 5, 5 ), 0, 0 ) );
        this.add( bGControlPanel, new GridBagConstraints( 0, 2, 1, 1, 1, 0,
                                                          GridBagConstraints.CENTER,
                                                          GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );

        // Only these three commands are handled, and any other command is ignored.
        bGControlPanel.addActionListener( e -> {
            String actionCommand = e.getActionCommand();
            if( "reset".equals( actionCommand ) )
            {
                performAction( "refresh" );
            }
            else if( "ok".equals( actionCommand ) )
            {
                performAction( "updateData" );
            }
            else if( "cancel".equals( actionCommand ) )
            {
                // Cancel only hides the panel; unsaved edits stay in the fields until the next
                // refresh overwrites them.
                this.setVisible( false );
            }
        } );
    }

    @Override
    protected void jbInit()
        throws Exception
    {
    }

    @Override
    protected void initActions()
    {
        // загрузка данных редактируемого плагина
        new BGActionRefresh( this, e -> {
            ClientContext ctx = getContext();
            PlugincfgService service = ctx.getPort( PlugincfgService.class );
            // The loaded item is kept because updateData later takes the plugin's name from it.
            current = service.getPlugin( currentId );
            enable.setSelected( current.isEnabled() );
            configData.setText( current.getConfig() );
            this.setBorder( new BGTitleBorder( "Редактор: " + current.getTitle() ) );
        } );

        // action для обновления данных
        new DefaultAction( this, "updateData", "updateData" )
        {
            @Override
            public void actionPerformedImpl( ActionEvent e )
                throws Exception
            {
                // Only id, enabled flag and config are set on the item sent to the server.
                PluginItem pi = new PluginItem();
                pi.setId( currentId );
                pi.setEnabled( enable.isSelected() );
                // Trimmed, so leading and trailing whitespace, including blank lines, is not
                // saved.
                pi.setConfig( configData.getText().trim() );
                PlugincfgService service = getContext().getPort( PlugincfgService.class );
                service.updatePlugin( pi );
                // The panel is hidden and the tab's table reloaded before the client plugin state
                // is synced.
                setVisible( false );
                // The parent is the split pane and its parent the EditorPlugin tab; placed
                // anywhere else, this cast throws ClassCastException.
                EditorPlugin editor = (EditorPlugin)getParent().getParent();
                editor.performAction( "refresh" );

                // The client follows the saved flag: a plugin the manager does not return and that
                // is now enabled gets enabled and started, while a returned plugin that is now
                // disabled gets disabled and stopped; other combinations leave it unchanged.
                BGPluginClient bgPluginClient = BGPluginManagerClient.getManager().getPlugin( current.getName() );
                if( bgPluginClient == null && enable.isSelected() )
                {
                    BGPluginManagerClient.getManager().enablePlugin( current.getName() );
                    // Looked up again because the earlier lookup returned null; onStart runs only
                    // if the manager now returns the plugin and it provides an OnStart point.
                    bgPluginClient = BGPluginManagerClient.getManager().getPlugin( current.getName() );
                    if( bgPluginClient != null )
                    {
                        OnStart onStartPoint = bgPluginClient.getInvokeablePoint( OnStart.class );
                        if( onStartPoint != null )
                        {
                            onStartPoint.onStart();
                        }
                    }
                }
                else if( bgPluginClient != null && !enable.isSelected() )
                {
                    // Disabled first, then onStop is called on the reference obtained before
                    // disabling.
                    BGPluginManagerClient.getManager().disablePlugin( current.getName() );
                    OnStop onStopPoint = bgPluginClient.getInvokeablePoint( OnStop.class );
                    if( onStopPoint != null )
                    {
                        onStopPoint.onStop();
                    }
                }

                // Published on every save, including when no plugin state changed.
                EventBus.publish( new UpdateMenuTolbarEvent() );
            }
        };
    }

    public void setId( int currentId )
    {
        // Only stores the id; nothing loads until refresh runs.
        this.currentId = currentId;
    }
}
