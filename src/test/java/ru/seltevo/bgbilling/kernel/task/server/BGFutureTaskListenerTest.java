/*
 * Runs a due contract-status future task end to end under a test server home. It commits a fresh
 * contract and a task whose start time lies a minute in the past, then registers
 * BGFutureTaskListener for BGFutureTaskEvent. It starts BGFutureTaskWorker and polls the task row
 * until its status leaves 1, expecting task status 2 and the contract status 4 named in the task's
 * JSON data. The rows are committed rather than rolled back, so the finally block deletes them by
 * id and restores the global Setup and the home property.
 */
package ru.seltevo.bgbilling.kernel.task.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.LocalDateTime;

import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.common.bean.emuns.BGEntityType;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.BGFutureTaskEvent;
import ru.seltevo.bgbilling.kernel.event.worker.BGFutureTaskWorker;
import ru.seltevo.bgbilling.kernel.task.common.bean.BGFutureTask;
import ru.seltevo.bgbilling.kernel.task.common.bean.enums.BGFutureTaskType;
import ru.seltevo.bgbilling.kernel.task.server.bean.BGFutureTaskDao;
import ru.seltevo.bgbilling.server.util.Setup;

import seltevo.billing.server.TestServer;

/**
 * Наступившее отложенное задание смены статуса: BGFutureTaskWorker публикует его, обработчик
 * меняет статус договора и помечает задание выполненным.
 */
public class BGFutureTaskListenerTest
{
    @Test
    public void dueStatusTaskChangesStatusAndIsDone()
        throws Exception
    {
        // Kept so the finally block can put the global Setup back once this test's home is no
        // longer needed.
        Setup previous = Setup.getSetup();
        TestServer.home( "future-task-test", "" );
        BGFutureTaskWorker worker = null;
        int contractId = 0;
        // A start time one minute in the past makes the task due the first time the worker looks.
        BGFutureTask task = new BGFutureTask().setStartTime( LocalDateTime.now().minusMinutes( 1 ) ).setType( BGFutureTaskType.CONTRACT_STATUS )
            .setEntityType( BGEntityType.CONTRACT ).setCreateTime( LocalDateTime.now() ).setCreateUserId( 1 );
        try( Connection con = Setup.getSetup().getDBConnectionFromPool(); Statement st = con.createStatement() )
        {
            // The contract's generated id becomes both the task's entity id and contractId inside
            // its data.
            st.executeUpdate( "INSERT INTO contract SET title='future-task-test', date1=CURDATE()", Statement.RETURN_GENERATED_KEYS );
            try( ResultSet rs = st.getGeneratedKeys() )
            {
                rs.next();
                contractId = rs.getInt( 1 );
            }
            // The data asks for status 4 from today; update stores the task and gives it the id
            // used in polling and cleanup.
            new BGFutureTaskDao( con ).update( task.setEntityId( contractId ).setData( "{\"contractId\":" + contractId + ",\"status\":4,\"dateFrom\":\""
                + LocalDate.now() + "\",\"comment\":\"future-task-test\"}" ) );
            // Committed so the rows are visible outside this connection, to the worker and the
            // listener.
            con.commit();

            // The listener is registered before the worker starts, so the first published event
            // already has a handler.
            EventProcessor.getInstance().addListener( new BGFutureTaskListener(), BGFutureTaskEvent.class );
            worker = new BGFutureTaskWorker();
            worker.start();
            int taskStatus = 1;
            // Polls at most 100 times with 200 ms pauses, about 20 seconds, and stops as soon as
            // task_status is no longer 1.
            for( int i = 0; i < 100 && taskStatus == 1; i++ )
            {
                Thread.sleep( 200 );
                // Ending the current transaction before each read lets the next SELECT see changes
                // committed since, instead of an earlier snapshot under repeatable-read isolation.
                con.commit();
                try( ResultSet rs = st.executeQuery( "SELECT task_status FROM task_future WHERE id=" + task.getId() ) )
                {
                    rs.next();
                    taskStatus = rs.getInt( 1 );
                }
            }
            assertEquals( 2, taskStatus );
            try( ResultSet rs = st.executeQuery( "SELECT status FROM contract WHERE id=" + contractId ) )
            {
                rs.next();
                assertEquals( 4, rs.getInt( 1 ) );
            }
        }
        finally
        {
            // worker is still null if setup failed before it was created; setRun(false) asks a
            // running worker to stop.
            if( worker != null )
            {
                worker.setRun( false );
            }
            // Cleanup uses its own pooled connection and removes the task, status rows, status log
            // and contract; if the insert never happened, contractId is still 0.
            try( Connection con = Setup.getSetup().getDBConnectionFromPool(); Statement st = con.createStatement() )
            {
                st.executeUpdate( "DELETE FROM task_future WHERE id=" + task.getId() );
                st.executeUpdate( "DELETE FROM contract_status WHERE cid=" + contractId );
                st.executeUpdate( "DELETE FROM contract_status_log WHERE cid=" + contractId );
                st.executeUpdate( "DELETE FROM contract WHERE id=" + contractId );
                con.commit();
            }
            System.clearProperty( "bgbilling.home" );
            Setup.setSetup( previous );
        }
    }
}
