/*
 * Shows two scheduler tables: the periodic tasks being run and the queue of heavy running tasks.
 * Building the panel creates both table models, and the refresh action reloads both from
 * SchedulerService in one step. The delete action works on the heavy-task queue alone: it takes
 * the selected row, asks for confirmation, removes that task through the service and refreshes.
 */
package ru.seltevo.bgbilling.kernel.task.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Optional;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.common.table.renderer.DecimalTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.task.common.bean.PeriodicTask;
import ru.seltevo.bgbilling.kernel.task.common.bean.RunningTask;
import ru.seltevo.bgbilling.kernel.task.common.service.SchedulerService;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.client.table.BGTableModel;

public class SchedulerStatusPanel
    extends BGUPanel
{
    private SchedulerService schedulerService = null;
    private RunningTaskTableModel tableHardTasksModel;
    private PeriodicTaskTableModel tablePeriodicTasksModel;

    public SchedulerStatusPanel(ClientContext clientContext)
    {
        super( clientContext );
    }

    @Override
    protected void jbInit() throws Exception
    {
        setLayout( new GridBagLayout() );
        // Both rows have a vertical weight of 0.5, so spare height is split evenly between the
        // periodic tasks and the heavy-task queue.
        add( getPeriodicTasksPanel(), new GridBagConstraints( 0, 0, 1, 1, 1.0, 0.5, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

        add( getHardTasksPanel(), new GridBagConstraints( 0, 1, 1, 1, 1.0, 0.5, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

    }

    @Override
    protected void initActions()
    {
        new BGActionRefresh( this, e ->
        {
            tableHardTasksModel.setData( getSchedulerService().getRunningTaskList() );
            tablePeriodicTasksModel.setData( getSchedulerService().getPeriodicTaskList() );
        } );

        new BGActionDelete( this, e ->
        {
            // Only a selection in the queue table counts; with no row selected, an error dialog is
            // shown and nothing is sent to the service.
            RunningTask selectedTask = tableHardTasksModel.getSelectedRow();
            if( selectedTask != null )
            {
                if( JOptionPane.showConfirmDialog( JOptionPane.getRootFrame(), "Удалить задачу из очереди?", "Удаление",
                        JOptionPane.YES_NO_OPTION ) == JOptionPane.YES_OPTION )
                {
                    // After removal both tables are reloaded from the service, so the view matches
                    // the queue as the server now reports it.
                    getSchedulerService().deleteCurrentRunTask( selectedTask.getId() );
                    performAction( "refresh" );
                }
            }
            else
                ClientUtils.showErrorMessageDialog( "Выберите задачу из очереди тяжелых задач!" );

        } );

    }

    private SchedulerService getSchedulerService()
    {
        // Supplies the SchedulerService port obtained from the client context, keeping it in the
        // schedulerService field.
        return Optional.ofNullable( schedulerService )
                .orElse( schedulerService = getContext().getPort( SchedulerService.class ) );
    }

    private JPanel getPeriodicTasksPanel()
    {
        // The model is kept in a field as well as shown in the table, because refresh fills it
        // through that field and relies on this panel having been built first.
        tablePeriodicTasksModel = new PeriodicTaskTableModel( PeriodicTaskTableModel.class.getName() );

        JPanel panel = new JPanel( new GridBagLayout() );
        panel.setBorder( new BGTitleBorder( "Выполняемые периодические задачи" ) );
        panel.add( new JScrollPane( new BGUTable( tablePeriodicTasksModel ) ), new GridBagConstraints( 0, 0, 1, 1,
                1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );

        return panel;
    }

    private JPanel getHardTasksPanel()
    {
        // The queue model is also kept in a field; the delete action reads the selected row from
        // it and refresh refills it.
        tableHardTasksModel = new RunningTaskTableModel( RunningTaskTableModel.class.getName() );

        JPanel panel = new JPanel( new GridBagLayout() );
        panel.setBorder( new BGTitleBorder( "Очередь тяжелых задач" ) );
        panel.add( new JScrollPane( new BGUTable( tableHardTasksModel ) ), new GridBagConstraints( 0, 0, 1, 1,
                1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );

        return panel;
    }

    /**
     * Formats the start time of a queued task through TimeUtils; the number, description and
     * status come straight from the base model.
     */
    static class RunningTaskTableModel
        extends BGTableModel<RunningTask>
    {
        public RunningTaskTableModel(String name)
        {
            super( name );
        }

        protected void initColumns()
        {
            addColumn( "№", 50, 50, 50, "id", true, DecimalTableCellRenderer.INTEGER() );
            addColumn( "Описание", -1, -1, -1, "description", true, HorizontalAlignmentTableCellRenderer.LEFT() );
            addColumn( "Статус", 200, 200, 200, "status", true, HorizontalAlignmentTableCellRenderer.CENTER() );
            addColumn( "Время запуска", 200, 200, 200, "startTime", true, HorizontalAlignmentTableCellRenderer.CENTER() );
        }

        @Override
        public Object getValue( RunningTask val, int column ) throws Exception
        {
            // The start time is found by column index, so it must stay the fourth column added in
            // initColumns; a null start time falls through to the base model.
            if( column == 3 && val.getStartTime() != null )
                return TimeUtils.formatFullDate( val.getStartTime() );
            else
                return super.getValue( val, column );
        }

    }

    /**
     * Has no custom getValue, so all three columns show the base model's values as they are.
     */
    static class PeriodicTaskTableModel
        extends BGTableModel<PeriodicTask>
    {
        public PeriodicTaskTableModel(String name)
        {
            super( name );
        }

        protected void initColumns()
        {
            addColumn( "№", 50, 50, 50, "id", true, DecimalTableCellRenderer.INTEGER() );
            addColumn( "Описание", -1, -1, -1, "description", true, HorizontalAlignmentTableCellRenderer.LEFT() );
            addColumn( "Количество", 100, 150, 200, "amount", true, DecimalTableCellRenderer.INTEGER() );
        }

    }
}
