/*
 * Tests the scheduler at three levels. For storage, a package task with one dependent task is
 * added through SchedulerDao, read back with its params, and loaded as TaskData whose minute mask
 * decides canWork. For a periodic run, an in-memory TaskData runs PeriodicTask, which records its
 * p parameter, and the newest log row is checked. For the queue, one-time tasks are added to
 * scheduled_task_run through RunTaskDataManager: one is run by the started Scheduler and signals
 * QUEUE_RUN, another throws when run directly, and both must leave the queue.
 */
package ru.seltevo.bgbilling.kernel.task.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.kernel.task.common.bean.DependentTask;
import ru.seltevo.bgbilling.kernel.task.common.bean.PackageTaskData;
import ru.seltevo.bgbilling.kernel.task.common.bean.TaskStatus;
import ru.seltevo.bgbilling.kernel.task.server.bean.RunTask;
import ru.seltevo.bgbilling.kernel.task.server.bean.RunTaskDataManager;
import ru.seltevo.bgbilling.kernel.task.server.bean.TaskData;
import ru.seltevo.bgbilling.kernel.task.server.dao.SchedulerDao;
import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Планировщик: задание сохраняется и читается для запуска со своими задачами и расписанием;
 * периодическая задача выполняется с параметрами и пишется в журнал; разовая задача из очереди
 * выполняется и уходит из очереди.
 */
public class SchedulerTest
{
    /**
     * The scheduler runs QueueTask on its own thread, so the test waits on this latch; a count of
     * 1 means the first run releases it.
     */
    static final CountDownLatch QUEUE_RUN = new CountDownLatch( 1 );

    /**
     * Referenced by class name in the queued dependent task, so it must be public, static and
     * creatable without arguments.
     */
    public static class QueueTask
        extends TaskBase
    {
        @Override
        protected boolean initTask()
        {
            // Reports initialisation as successful; there is nothing to prepare.
            return true;
        }

        @Override
        protected void executeTask()
        {
            QUEUE_RUN.countDown();
        }

        @Override
        public String getDescription()
        {
            return "Тестовая разовая задача";
        }
    }

    /**
     * Extends RunTask directly; the test initialises and runs it itself, and the exception thrown
     * here must propagate out of run.
     */
    public static class FailingQueueTask
        extends RunTask
    {
        @Override
        protected void executeTask()
        {
            throw new IllegalStateException( "task failed" );
        }

        @Override
        public String getDescription()
        {
            return "scheduler test failing queue";
        }
    }

    public static class PeriodicTask
        extends TaskBase
    {
        /**
         * Static because the instance is made from its class name and is not reachable from the
         * test; holds the last value read for parameter p.
         */
        static volatile String runParam;

        @Override
        protected boolean initTask()
        {
            return true;
        }

        @Override
        protected void executeTask()
        {
            // With params "p=42" this yields "42"; it stays null when p is absent.
            runParam = taskSetup.get( "p", null );
        }

        @Override
        public String getDescription()
        {
            return "Тестовая периодическая задача";
        }
    }

    private static Connection connect()
        throws Exception
    {
        return DriverManager.getConnection( System.getProperty( "db.url", "jdbc:mariadb://127.0.0.1:3306/billing" ),
            System.getProperty( "db.user", "root" ), System.getProperty( "db.pswd", "" ) );
    }

    @Test
    public void taskIsStoredAndLoadedForItsMinute()
        throws Exception
    {
        try( Connection con = connect() )
        {
            // Everything written by this test is discarded by the rollback in finally.
            con.setAutoCommit( false );
            try
            {
                // Only bit 30 is set in the minute mask, so the task matches minute 30 and not
                // minute 31, as the two canWork asserts check.
                PackageTaskData data = new PackageTaskData()
                    .setMin( 1L << 30 )
                    .setTaskStatus( TaskStatus.ENABLE )
                    .setPriority( 5 )
                    .setComment( "scheduler test" )
                    .setDependentTasks( List.of( new DependentTask().setClassName( "ru.seltevo.bgbilling.kernel.script.server.task.TimerEventGenerator" )
                        .setModuleId( 0 ).setParams( "flag=3" ).setTaskStatus( TaskStatus.ENABLE ) ) );
                // addTask assigns the id that both lookups below use to find this task among the
                // rows already stored.
                new SchedulerDao( con ).addTask( data );
                assertTrue( data.getId() > 0 );

                // Reads the stored package tasks and picks this one by id, to check that the
                // dependent task's params survive the round trip.
                PackageTaskData stored = new SchedulerDao( con ).getPackageTasks( 0, false ).stream()
                    .filter( t -> t.getId() == data.getId() ).findFirst().orElseThrow();
                assertEquals( "flag=3", stored.getDependentTasks().get( 0 ).getParams() );

                // getTaskDataForReload yields the runnable form that carries the minute mask
                // tested next.
                TaskData taskData = new RunTaskDataManager( con ).getTaskDataForReload().stream()
                    .filter( t -> t.getId() == data.getId() ).findFirst().orElseThrow();
                // Only the minute differs between the two checks: 30 hits the mask bit, and moving
                // the same calendar to 31 must miss it.
                Calendar time = new GregorianCalendar( 2026, Calendar.MARCH, 3, 12, 30 );
                assertTrue( taskData.canWork( time ) );
                time.set( Calendar.MINUTE, 31 );
                assertFalse( taskData.canWork( time ) );
            }
            finally
            {
                con.rollback();
            }
        }
    }

    @Test
    public void periodicTaskRunsAndIsLogged()
        throws Exception
    {
        // Skipped rather than failed when the working directory has no data/data.properties.
        assumeTrue( Files.exists( Paths.get( "data/data.properties" ) ), "no data/data.properties" );
        Setup previous = Setup.getSetup();
        // Installed as the global Setup for the run and restored in finally, even when the run
        // throws.
        Setup setup = new Setup( "data", "data" );
        Setup.setSetup( setup );
        try
        {
            runPeriodic( setup );
        }
        finally
        {
            Setup.setSetup( previous );
        }
    }

    private static void runPeriodic( Setup setup )
        throws Exception
    {
        // Id 900001 is the task_id looked up in the log below; the single dependent task runs
        // PeriodicTask with params p=42.
        TaskData taskData = new TaskData( 0, 0, 0, 0, 0 )
            .setId( 900001 )
            .setDependentTasks( List.of( new DependentTask().setClassName( PeriodicTask.class.getName() ).setModuleId( 0 ).setParams( "p=42" ) ) );
        // init must precede run; it receives the current time and the Setup used to read
        // configuration.
        taskData.init( new GregorianCalendar(), setup );
        taskData.run();

        assertEquals( "42", PeriodicTask.runParam );
        // Log rows are not deleted, so ORDER BY id DESC LIMIT 1 picks this run's row over rows
        // from earlier runs.
        try( Connection con = connect();
             PreparedStatement ps = con.prepareStatement( "SELECT title FROM scheduled_task_log WHERE task_id=? ORDER BY id DESC LIMIT 1" ) )
        {
            ps.setInt( 1, 900001 );
            try( ResultSet rs = ps.executeQuery() )
            {
                assertTrue( rs.next() );
                assertEquals( "Тестовая периодическая задача", rs.getString( 1 ) );
            }
        }
    }

    @Test
    public void queuedTaskRunsAndLeavesTheQueue()
        throws Exception
    {
        assumeTrue( Files.exists( Paths.get( "data/data.properties" ) ), "no data/data.properties" );
        Setup previous = Setup.getSetup();
        Setup setup = new Setup( "data", "data" );
        Setup.setSetup( setup );

        // as SchedulerServiceImpl.immediateRun queues a package task
        PackageTaskData data = new PackageTaskData().setComment( "scheduler test queue" )
            .setDependentTasks( List.of( new DependentTask().setClassName( QueueTask.class.getName() ).setModuleId( 0 ).setTaskStatus( TaskStatus.ENABLE ) ) );
        // Holds the queue row id that must disappear once the scheduler has run the task.
        int queueId;
        try( Connection con = connect() )
        {
            // The package task is wrapped with the current time and queued; its comment becomes
            // the row's description, which the query below matches.
            new RunTaskDataManager( con ).addTask( new TaskBaseRunner( data, new Date() ) );
            // MAX(id) picks the newest row, since earlier runs may have left rows with the same
            // description.
            try( PreparedStatement ps = con.prepareStatement( "SELECT MAX(id) FROM scheduled_task_run WHERE description='scheduler test queue'" );
                 ResultSet rs = ps.executeQuery() )
            {
                rs.next();
                queueId = rs.getInt( 1 );
            }
        }
        assertTrue( queueId > 0 );

        // The started scheduler must take the queued row and run QueueTask.
        Scheduler.getInstance().start( setup );
        try
        {
            // Waits at most 20 seconds for executeTask to count the latch down.
            assertTrue( QUEUE_RUN.await( 20, TimeUnit.SECONDS ) );
            // The latch fires inside executeTask, before the run finishes, so the pause gives the
            // scheduler time to delete the queue row.
            Thread.sleep( 500 );
            try( Connection con = connect();
                 PreparedStatement ps = con.prepareStatement( "SELECT COUNT(*) FROM scheduled_task_run WHERE id=?" ) )
            {
                ps.setInt( 1, queueId );
                try( ResultSet rs = ps.executeQuery() )
                {
                    rs.next();
                    assertEquals( 0, rs.getInt( 1 ) );
                }
            }
        }
        finally
        {
            // Stopping the scheduler in finally keeps its thread from outliving the test when an
            // assert fails.
            Scheduler.getInstance().stop();
            Setup.setSetup( previous );
        }
    }

    @Test
    public void failedQueuedTaskLeavesTheQueue()
        throws Exception
    {
        assumeTrue( Files.exists( Paths.get( "data/data.properties" ) ), "no data/data.properties" );
        // Shared WHERE clause for the select and the cleanup delete, which keeps both on the same
        // rows.
        String where = " FROM scheduled_task_run WHERE description='scheduler test failing queue'";
        try( Connection con = connect();
             PreparedStatement ps = con.prepareStatement( "SELECT MAX(id), COUNT(*)" + where ) )
        {
            // The task gets its own Setup from the data directory; this test does not change the
            // global one.
            RunTask task = new FailingQueueTask().init( new Setup( "data", "data" ) );
            new RunTaskDataManager( con ).addTask( task );
            try( ResultSet rs = ps.executeQuery() )
            {
                rs.next();
                // Exactly one row is expected, because the finally delete removes rows with this
                // description after every run.
                assertEquals( 1, rs.getInt( 2 ) );
                // Setting the queue id ties the task to its row, so run can remove that row.
                task.setQueueId( rs.getInt( 1 ) );
            }
            // as Scheduler.runQueue runs a task taken from the queue
            assertThrows( IllegalStateException.class, task::run );
            // A count of 0 shows the row was removed although executeTask threw.
            try( ResultSet rs = ps.executeQuery() )
            {
                rs.next();
                assertEquals( 0, rs.getInt( 2 ) );
            }
        }
        finally
        {
            // Deletes by description, so rows are removed even when the test stops before run.
            try( Connection con = connect(); PreparedStatement ps = con.prepareStatement( "DELETE" + where ) )
            {
                ps.executeUpdate();
            }
        }
    }
}
