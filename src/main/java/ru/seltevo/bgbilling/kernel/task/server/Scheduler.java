/*
 * Runs the billing scheduler as one shared instance. start resets the run queue, loads the
 * periodic jobs and creates two daemon pools: a single timer thread and a fixed worker pool. The
 * timer calls runPeriodic at each whole minute and runQueue after each queue period, and both hand
 * their tasks to execute, which runs them on the worker pool. The job list is only ever replaced
 * as a whole. A reload event just sets a flag that the next minute tick acts on. stop shuts both
 * pools, after which start can run again.
 */
package ru.seltevo.bgbilling.kernel.task.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.event.EventListener;
import ru.seltevo.bgbilling.kernel.event.EventListenerContext;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.system.ScheduledTaskReloadEvent;
import ru.seltevo.bgbilling.kernel.task.server.bean.RunTask;
import ru.seltevo.bgbilling.kernel.task.server.bean.RunTaskDataManager;
import ru.seltevo.bgbilling.kernel.task.server.bean.TaskData;
import ru.seltevo.bgbilling.kernel.task.server.dao.SchedulerDao;
import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Планировщик: в начале каждой минуты запускает периодические задания, расписание которых
 * совпадает с этой минутой, и каждые scheduler.queue.period секунд берёт разовые задачи из
 * очереди scheduled_task_run. После ScheduledTaskReloadEvent задания перечитываются перед
 * следующей минутой.
 */
public class Scheduler
    extends BGLogger
    implements EventListener<ScheduledTaskReloadEvent>
{
    private static final Scheduler INSTANCE = new Scheduler();

    private Setup setup;
    /**
     * reload assigns a new list instead of changing this one, so volatile is enough for the timer
     * thread to see it.
     */
    private volatile List<TaskData> tasks = new ArrayList<>();
    /**
     * Set by notify on the event thread, then read and cleared on the timer thread at the next
     * minute.
     */
    private volatile boolean reloadNeeded;
    /**
     * Non-null exactly while the scheduler runs, so start and stop use it as the running flag.
     */
    private ScheduledExecutorService timer;
    private ExecutorService executor;

    private Scheduler()
    {
    }

    public static Scheduler getInstance()
    {
        return INSTANCE;
    }

    /**
     * Synchronized with stop so two calls cannot create two sets of pools. A second start while
     * running returns at once and keeps the first Setup.
     */
    public synchronized void start( Setup setup )
        throws BGException
    {
        if( timer != null )
        {
            return;
        }
        this.setup = setup;

        // The queue is reset before any timer exists, so no poll can take a row while it is being
        // reset. A failure here throws BGException with timer still null, so start may be called
        // again.
        try( Connection con = setup.getDBConnectionFromPool() )
        {
            new RunTaskDataManager( con ).clearCurrentPeriodic();
            // tasks taken before a restart did not finish: they are run again
            try( PreparedStatement ps = con.prepareStatement( "UPDATE scheduled_task_run SET executed=0, start_time=NULL WHERE executed=1" ) )
            {
                ps.executeUpdate();
            }
            commit( con );
        }
        catch( Exception ex )
        {
            throw new BGException( ex );
        }
        // Loaded before the timers exist so the first tick already has jobs. A load error is only
        // logged, and the list stays empty.
        reload();

        EventProcessor.getInstance().addListener( this, ScheduledTaskReloadEvent.class );

        AtomicInteger count = new AtomicInteger();
        // Pool size comes from scheduler.threads, default 10, and is at least 1 even for 0 or a
        // negative value. The shared counter names the threads scheduler-task-1, scheduler-task-2
        // and so on.
        executor = Executors.newFixedThreadPool( Math.max( 1, setup.getInt( "scheduler.threads", 10 ) ), r -> {
            Thread t = new Thread( r, "scheduler-task-" + count.incrementAndGet() );
            t.setDaemon( true );
            return t;
        } );
        // One timer thread runs both the minute tick and the queue poll, so the two never overlap.
        timer = Executors.newSingleThreadScheduledExecutor( r -> {
            Thread t = new Thread( r, "scheduler" );
            t.setDaemon( true );
            return t;
        } );

        long now = System.currentTimeMillis();
        // At 12:00:42.500 now % 60000 is 42500, so the first tick comes 17500 ms later, at
        // 12:01:00. On an exact boundary the delay is a full 60000.
        long toNextMinute = 60000 - now % 60000;
        timer.scheduleAtFixedRate( this::runPeriodic, toNextMinute, 60000, TimeUnit.MILLISECONDS );
        // The queue period is in seconds, default 5 and never below 1. Fixed delay counts from the
        // end of each poll, so a slow poll delays the next one.
        int queuePeriod = Math.max( 1, setup.getInt( "scheduler.queue.period", 5 ) );
        timer.scheduleWithFixedDelay( this::runQueue, queuePeriod, queuePeriod, TimeUnit.SECONDS );

        getLogger().info( "Scheduler started, periodic tasks: " + tasks.size() );
    }

    /**
     * shutdownNow interrupts the timer, but tasks already in the worker pool still finish. After
     * this, execute runs tasks on the caller's thread.
     */
    public synchronized void stop()
    {
        if( timer != null )
        {
            timer.shutdownNow();
            executor.shutdown();
            timer = null;
            executor = null;
        }
    }

    /**
     * The event may come before the change is committed, so the tasks are read again at the next
     * minute, before it is run.
     */
    @Override
    public void notify( ScheduledTaskReloadEvent e, EventListenerContext ctx )
    {
        reloadNeeded = true;
    }

    /**
     * On error the previous list is kept, so the old schedule goes on running.
     */
    private void reload()
    {
        try( Connection con = setup.getDBConnectionFromPool() )
        {
            tasks = new RunTaskDataManager( con ).getTaskDataForReload();
            getLogger().info( "Scheduled tasks reloaded: " + tasks.size() );
        }
        catch( Exception ex )
        {
            getLogger().error( "Error loading scheduled tasks", ex );
        }
    }

    /**
     * Запускает задания, расписание которых совпадает с минутой time. Каждый запуск получает свои
     * экземпляры задач.
     */
    void runPeriodic( Calendar time )
    {
        for( TaskData taskData : tasks )
        {
            if( !taskData.canWork( time ) )
            {
                continue;
            }
            // A new TaskData is built for each run with only the schedule, id, dependent tasks,
            // priority and comment copied, so runs do not share init state.
            TaskData run = new TaskData( taskData.getMonth(), taskData.getDay(), taskData.getDayOfWeek(), taskData.getHour(), taskData.getMin() )
                .setId( taskData.getId() )
                .setDependentTasks( taskData.getDependentTasks() );
            run.setPriority( taskData.getPriority() );
            run.setComment( taskData.getComment() );
            try
            {
                // The time is cloned because the same Calendar goes to every matching job. A
                // failure is logged for this job only, and the loop goes on.
                run.init( (Calendar)time.clone(), setup );
                execute( run );
            }
            catch( Exception ex )
            {
                getLogger().error( "Error init task " + taskData.getId(), ex );
            }
        }
    }

    private void runPeriodic()
    {
        // Seconds and milliseconds are zeroed so a late tick still matches its minute.
        Calendar time = new GregorianCalendar();
        time.set( Calendar.SECOND, 0 );
        time.set( Calendar.MILLISECOND, 0 );
        try
        {
            // The flag is cleared before the reload, so an event that arrives during the reload
            // causes one more reload at the next minute.
            if( reloadNeeded )
            {
                reloadNeeded = false;
                reload();
            }
            runPeriodic( time );
        }
        catch( Throwable ex )
        {
            getLogger().error( ex.getMessage(), ex );
        }
    }

    /**
     * Берёт из очереди задачи, которые можно выполнять, и запускает их.
     */
    void runQueue()
    {
        try( Connection con = setup.getDBConnectionFromPool() )
        {
            // The taken batch is committed before any task is started.
            List<RunTask> runTasks = new RunTaskDataManager( con ).getNextTasks();
            commit( con );
            for( RunTask task : runTasks )
            {
                try
                {
                    // A task whose init or hand-off fails is deleted from the queue, so the next
                    // poll does not take it again. The rest of the batch still runs.
                    task.init( setup );
                    execute( task );
                }
                catch( Exception ex )
                {
                    getLogger().error( "Error init task " + task.getDescription(), ex );
                    new SchedulerDao( con ).deleteCurrentRunTask( task.getQueueId() );
                    commit( con );
                }
            }
        }
        catch( Throwable ex )
        {
            getLogger().error( ex.getMessage(), ex );
        }
    }

    private void execute( Runnable task )
    {
        // The field is read once because stop may clear it meanwhile. With no pool the task runs
        // on the calling thread.
        ExecutorService current = executor;
        if( current == null )
        {
            task.run();
            return;
        }
        // Errors are logged here because a pool task has no caller to report to. The thread
        // priority is reset so a priority changed during one task does not carry over to the next
        // task on that pooled thread.
        current.execute( () -> {
            try
            {
                task.run();
            }
            catch( Throwable ex )
            {
                getLogger().error( ex.getMessage(), ex );
            }
            finally
            {
                Thread.currentThread().setPriority( Thread.NORM_PRIORITY );
            }
        } );
    }

    /**
     * With auto-commit on, each statement is already committed.
     */
    private static void commit( Connection con )
        throws java.sql.SQLException
    {
        if( !con.getAutoCommit() )
        {
            con.commit();
        }
    }
}
