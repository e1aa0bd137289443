/*
 * Reports the task queue as two tables: queue_table with one row per task from getTasks, showing
 * whether it is running or queued and when it started, and periodic_table with one row per current
 * periodic task and its amount. Both tables come from one RunTaskDataManager over the current
 * connection.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;

import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.task.common.bean.RunningTask;
import ru.seltevo.bgbilling.kernel.task.server.bean.RunTaskDataManager;
import ru.seltevo.common.TimeUtils;

public class ActionShowCurrentTasks
    extends ActionBase
{
    @Override
    public void doAction()
        throws Exception
    {
        Element queue_table = createElement( rootNode, "queue_table" );
        Element queue_data = createElement( queue_table, "data" );

        RunTaskDataManager runTaskDataManager = new RunTaskDataManager( con );
        for( RunningTask entry
             : runTaskDataManager.getTasks() )
        {
            Element row = createElement( queue_data, "row" );
            row.setAttribute( "id", String.valueOf( entry.getId() ) );
            row.setAttribute( "description", entry.getDescription() );
            // Status text means running for executed tasks and queued otherwise; startTime is
            // formatted dd.MM.yyyy HH:mm:ss only for running tasks and is - for queued ones.
            row.setAttribute("status", entry.isExecuted() ?
                    "Выполняется": "В очереди" );
            row.setAttribute("startTime", entry.isExecuted() ?
                    TimeUtils.format( entry.getStartTime(), "dd.MM.yyyy HH:mm:ss" ) : "-" );
        }

        Element periodic_table = createElement( rootNode, "periodic_table" );
        Element periodic_data = createElement( periodic_table, "data" );
        List<RunTaskDataManager.PeriodicTaskRun> periodicDescs = runTaskDataManager.getCurrentPeriodic();
        for( RunTaskDataManager.PeriodicTaskRun entry
             : periodicDescs )
        {
            Element row = createElement( periodic_data, "row" );
            row.setAttribute( "id", String.valueOf( entry.id ) );
            row.setAttribute( "description", entry.description );
            row.setAttribute( "amount", String.valueOf( entry.amount ) );
        }
    }
}
