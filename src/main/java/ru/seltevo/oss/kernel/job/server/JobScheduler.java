/*
 * Persists deferred jobs in the job table and runs them on a shared scheduled thread pool at their
 * trigger time. schedule stores the class name, serialised parameters and time, commits, and then
 * calls plan, which queues run with the remaining delay. run executes the job inside a pushed
 * JobContext, then deletes the row on success or records the error on failure. start re-queues
 * each row that has no error, routing it to the instance for its scheduler name and module.
 */
package ru.seltevo.oss.kernel.job.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.worker.ThreadContext;

/**
 * Отложенные задания: класс Callable с параметрами выполняется в назначенное время в своём
 * JobContext. Задания хранятся в таблице job до выполнения, поэтому переживают перезапуск
 * сервера: start() планирует сохранённые.
 */
public class JobScheduler
    extends BGLogger
{
    /**
     * Holds one instance per name and module, keyed as name:moduleId.
     */
    private static final Map<String, JobScheduler> INSTANCES = new ConcurrentHashMap<>();
    /**
     * Two daemon threads serve every instance, so at most two jobs run at once.
     */
    private static final ScheduledExecutorService EXECUTOR = Executors.newScheduledThreadPool( 2, r -> {
        Thread t = new Thread( r, "job-scheduler" );
        t.setDaemon( true );
        return t;
    } );

    private final String name;
    private final int moduleId;

    private JobScheduler( String name, int moduleId )
    {
        this.name = name;
        this.moduleId = moduleId;
    }

    public static JobScheduler getInstance( String name, int moduleId )
    {
        return INSTANCES.computeIfAbsent( name + ":" + moduleId, k -> new JobScheduler( name, moduleId ) );
    }

    /**
     * Сохраняет задание и планирует его выполнение на triggerTime (прошедшее время - сразу).
     */
    public void schedule( Class<? extends Callable<?>> jobClass, ParameterMap params, Date triggerTime )
        throws BGException
    {
        StringBuilder text = new StringBuilder();
        // Parameters become key=value lines, so {a=1, b=2} is stored as a=1 and b=2 on separate
        // lines; run hands this text to Preferences with a newline separator.
        for( Map.Entry<String, String> e : params.entrySet() )
        {
            text.append( e.getKey() ).append( '=' ).append( e.getValue() ).append( '\n' );
        }
        String query = "INSERT INTO job SET scheduler=?, module_id=?, class=?, params=?, trigger_time=?";
        try( Connection con = Setup.getSetup().getDBConnectionFromPool();
             PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS ) )
        {
            ps.setString( 1, name );
            ps.setInt( 2, moduleId );
            ps.setString( 3, jobClass.getName() );
            ps.setString( 4, text.toString() );
            ps.setTimestamp( 5, new Timestamp( triggerTime.getTime() ) );
            ps.executeUpdate();
            int id;
            try( ResultSet rs = ps.getGeneratedKeys() )
            {
                rs.next();
                id = rs.getInt( 1 );
            }
            // Committed before planning, so the row whose id the job later deletes exists even if
            // the job runs at once.
            if( !con.getAutoCommit() )
            {
                con.commit();
            }
            plan( id, jobClass.getName(), text.toString(), triggerTime );
        }
        catch( SQLException ex )
        {
            throw new BGException( ex );
        }
    }

    private void plan( int id, String className, String params, Date triggerTime )
    {
        // A trigger time in the past gives a delay of 0: a job due 5 s ago runs as soon as a pool
        // thread is free.
        long delay = Math.max( 0, triggerTime.getTime() - System.currentTimeMillis() );
        EXECUTOR.schedule( () -> run( id, className, params, triggerTime ), delay, TimeUnit.MILLISECONDS );
    }

    private void run( int id, String className, String params, Date triggerTime )
    {
        Setup setup = Setup.getSetup();
        JobContext context = new JobContext( setup, moduleId, new Preferences( params, "\n" ), triggerTime );
        // Pushing the context makes JobContext.get() return it inside the job; the previous
        // context is restored in finally.
        ThreadContext parent = ThreadContext.push( context );
        String error = null;
        try
        {
            // The job class needs a public no-argument constructor; a missing class or a failed
            // construction is handled like a job failure.
            Callable<?> job = (Callable<?>)Class.forName( className ).getConstructor().newInstance();
            job.call();
            context.commit();
        }
        catch( Exception ex )
        {
            getLogger().error( "Job " + id + " (" + className + ") error", ex );
            // String.valueOf turns a null message into the text null, so a failed job always gets
            // a non-null error and start skips it.
            error = String.valueOf( ex.getMessage() );
        }
        finally
        {
            ThreadContext.pop( context, parent );
            context.destroy();
        }

        // A successful job's row is removed; a failed one stays with its error and is not planned
        // again by start.
        String query = error == null ? "DELETE FROM job WHERE id=?" : "UPDATE job SET error=? WHERE id=?";
        try( Connection con = setup.getDBConnectionFromPool();
             PreparedStatement ps = con.prepareStatement( query ) )
        {
            int index = 1;
            if( error != null )
            {
                ps.setString( index++, error );
            }
            ps.setInt( index, id );
            ps.executeUpdate();
            if( !con.getAutoCommit() )
            {
                con.commit();
            }
        }
        catch( SQLException ex )
        {
            // Failures here are only logged, so a row left without an error would be planned again
            // by the next start.
            getLogger().error( ex.getMessage(), ex );
        }
    }

    /**
     * Планирует сохранённые задания, ещё не выполненные. Вызывается при старте сервера.
     */
    public static void start( Setup setup )
        throws BGException
    {
        String query = "SELECT id, scheduler, module_id, class, params, trigger_time FROM job WHERE error IS NULL";
        try( Connection con = setup.getDBConnectionFromPool();
             PreparedStatement ps = con.prepareStatement( query );
             ResultSet rs = ps.executeQuery() )
        {
            while( rs.next() )
            {
                getInstance( rs.getString( 2 ), rs.getInt( 3 ) ).plan( rs.getInt( 1 ), rs.getString( 4 ), rs.getString( 5 ), rs.getTimestamp( 6 ) );
            }
        }
        catch( SQLException ex )
        {
            throw new BGException( ex );
        }
    }
}
