/*
 * Hosts the scheduler screen as a tabbed pane with three sub-panels: task list, scheduler status
 * and run statistics. Toolbar actions registered on this outer panel do no work themselves. Each
 * one forwards its command name to the selected sub-panel. A tab switch fires the outer refresh,
 * so the newly shown sub-panel reloads its data.
 */
package ru.seltevo.bgbilling.kernel.task.client;

import seltevo.billing.module.common.BGTabbedPane;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTabPanel;
import ru.seltevo.bgbilling.client.common.ClientContext;

public class SchedulerPanel
    extends BGUTabPanel
{
    public static final String TAB_ID = "scheduler";

    private BGTabbedPane tabbedPane = new BGTabbedPane();
    private SchedulerTaskPanel taskPanel;
    private SchedulerStatusPanel statusPanel;
    private SchedulerStatisticPanel statisticPanel;

    /**
     * Delegates to the main constructor with a context built from fixed literal arguments, for
     * callers that have no context of their own.
     */
    public SchedulerPanel()
    {
        this(new ClientContext( "kernel.scheduler", 0, 0, "" ));
    }

    public SchedulerPanel(ClientContext clientContext)
    {
        super( clientContext, TAB_ID, "Планировщик заданий" );
    }

    /**
     * Each sub-panel gets the same context as this panel; the change listener added at the end
     * sends every tab switch through this panel's refresh action.
     */
    @Override
    protected void jbInit() throws Exception
    {
        taskPanel = new SchedulerTaskPanel( getContext() );
        statusPanel = new SchedulerStatusPanel( getContext() );
        statisticPanel = new SchedulerStatisticPanel( getContext() );

        tabbedPane.addTab( "Планировщик", taskPanel );
        tabbedPane.addTab( "Состояние планировщика", statusPanel );
        tabbedPane.addTab( "Статистика", statisticPanel );

        setLayout( new GridBagLayout() );
        add( tabbedPane, new GridBagConstraints( 0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

        // обновление данных на закладке
        tabbedPane.addChangeListener( e -> performAction( "refresh" ) );

    }

    @Override
    protected void initActions()
    {
        new BGActionRefresh( this, e ->
        {
            // Refresh is forwarded only when the selected tab is a BGUPanel, so a tab of any other
            // type is left untouched.
            if( tabbedPane.getSelectedTab() instanceof BGUPanel )
                ((BGUPanel)tabbedPane.getSelectedComponent()).performAction( "refresh" );
        } );

        new BGActionNew( this, e ->
        {
            // New and edit are forwarded only to the task list, so on the status or statistics tab
            // these actions do nothing.
            if( tabbedPane.getSelectedTab() instanceof SchedulerTaskPanel )
                taskPanel.performAction( "new" );
        } );

        new BGActionEdit( this, e ->
        {
            if( tabbedPane.getSelectedTab() instanceof SchedulerTaskPanel )
                taskPanel.performAction( "edit" );
        } );

        new BGActionDelete( this, e ->
        {
            // Delete goes to the task list or the status panel, whichever is selected; on the
            // statistics tab it does nothing.
            if( tabbedPane.getSelectedTab() instanceof SchedulerTaskPanel )
                taskPanel.performAction( "delete" );
            else
            if( tabbedPane.getSelectedTab() instanceof SchedulerStatusPanel )
                statusPanel.performAction( "delete" );
        } );

    }

}
