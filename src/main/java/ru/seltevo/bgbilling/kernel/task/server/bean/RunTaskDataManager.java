/*
 * Keeps the run queue in scheduled_task_run, where each row holds a Java-serialized RunTask in its
 * data column plus a description, an executed flag and a start time. addTask writes rows.
 * getNextTasks, or the older getNextTask, deserializes them, chooses which to start, marks those
 * executed with the database's current time, and deletes rows that could not be read or repeat a
 * queued task. getTaskDataForReload separately builds TaskData schedule entries from
 * scheduled_tasks joined with scheduled_class, and the periodic-run table can be listed or
 * cleared. The connection comes from the caller and is never closed here.
 */
package ru.seltevo.bgbilling.kernel.task.server.bean;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.task.common.bean.DependentTask;
import ru.seltevo.bgbilling.kernel.task.common.bean.RunningTask;
import ru.seltevo.bgbilling.kernel.task.server.SchedulerUtils;
import ru.seltevo.common.Utils;

public class RunTaskDataManager
    extends BGLogger
{
    private static final String QUEUE_TABLE = "scheduled_task_run";
    private static final String PERIODIC_RUN_TABLE = "scheduled_periodic_run";

    /**
     * Shared by every method; each statement is opened and closed per call, but the connection's
     * lifetime stays with the caller.
     */
    private Connection con;

    public RunTaskDataManager( Connection con )
    {
        this.con = con;
    }

    public void addTask( RunTask task )
    {
        String query = "INSERT INTO " + QUEUE_TABLE + " SET data=?, description=?";
        try ( PreparedStatement ps = con.prepareStatement( query ) )
        {
            // The blob is filled through its binary stream before it is bound, and closing the
            // ObjectOutputStream in the inner try flushes the serialized task into the blob first.
            Blob blob = con.createBlob();
            try ( ObjectOutputStream oos = new ObjectOutputStream( blob.setBinaryStream( 1L )); )
            {
                oos.writeObject( task );
            }
            ps.setBlob( 1, blob );
            String description = "";
            // A failure in getDescription is logged, and the row is still inserted with an empty
            // description.
            try
            {
                description = task.getDescription();
            }
            catch(Throwable t)
            {
                getLogger().error( t.getMessage(), t );
            }
            ps.setString( 2, description );
            ps.executeUpdate();
        }
        catch( Exception ex )
        {
            // Any other failure is only logged, including NotSerializableException from a task
            // holding non-serializable state, so the caller gets no signal that nothing was
            // queued.
            logError( ex );
        }
    }

    @Deprecated
    public void removeTask( int id )
        throws SQLException
    {
        // getNextTask and getNextTasks use this to drop unreadable or duplicate rows.
        try ( PreparedStatement ps = con.prepareStatement( "DELETE FROM " + QUEUE_TABLE + " WHERE id=?" ) )
        {
            ps.setInt( 1, id );
            ps.executeUpdate();
        }
    }

    @Deprecated
    public List<PeriodicTaskRun> getCurrentPeriodic()
    {
        List<PeriodicTaskRun> result = new ArrayList<>();
        // Only rows with a positive amount are returned; on an error the list built so far is
        // returned after logging.
        String query = "SELECT id, description, amount FROM " + PERIODIC_RUN_TABLE + " WHERE amount>0";
        try ( PreparedStatement ps = con.prepareStatement( query );
                        ResultSet rs = ps.executeQuery() )
        {
            while( rs.next() )
            {
                // PeriodicTaskRun is an inner class, so it is created through this manager
                // instance.
                PeriodicTaskRun ptr = new PeriodicTaskRun();
                ptr.id = rs.getInt( 1 );
                ptr.description = rs.getString( 2 );
                ptr.amount = rs.getInt( 3 );

                result.add( ptr );
            }
        }
        catch( Exception ex )
        {
            logError( ex );
        }
        return result;
    }

    public int getTaskCount()
    {
        int result = 0;
        // Counts every row, both waiting and already executed, and returns 0 when the query fails.
        String query = "SELECT COUNT(*) FROM " + QUEUE_TABLE;
        try ( PreparedStatement ps = con.prepareStatement( query );
                        ResultSet rs = ps.executeQuery() )
        {
            if( rs.next() )
            {
                result = rs.getInt( 1 );
            }
        }
        catch( Exception ex )
        {
            logError( ex );
        }
        return result;
    }

    @Deprecated
    public List<RunningTask> getTasks()
    {
        List<RunningTask> result = new ArrayList<>();
        // Rows sort by executed and then by id; the flag is read as text, and only the value "1"
        // counts as executed.
        String query = "SELECT id, description, executed, start_time FROM " + QUEUE_TABLE + " ORDER BY executed, id";
        try ( PreparedStatement ps = con.prepareStatement( query );
                        ResultSet rs = ps.executeQuery() )
        {
            while( rs.next() )
            {
                RunningTask runningTask = new RunningTask()
                    .setId( rs.getInt( 1 ) )
                    .setDescription( rs.getString( 2 ) )
                    .setExecuted( "1".equals( rs.getString( 3 ) ) )
                    .setStartTime( rs.getTimestamp( 4 ) );

                result.add( runningTask );
            }
        }
        catch( Exception ex )
        {
            logError( ex );
        }
        return result;
    }

    public RunTask getNextTask()
        throws Exception
    {
        RunTask result = null;
        int id = -1;
        // Takes the single waiting row with the highest id, so the most recently added task is
        // started first.
        String query = "SELECT * FROM " + QUEUE_TABLE + " WHERE executed=0 ORDER BY id DESC LIMIT 1";
        try ( PreparedStatement ps = con.prepareStatement( query );
                        ResultSet rs = ps.executeQuery() )
        {
            // The loop body runs at most once because of the break; with no waiting row, id stays
            // -1 and null is returned.
            while( rs.next() )
            {
                id = rs.getInt( "id" );
                try
                {
                    ObjectInputStream inputStream = new ObjectInputStream(rs.getBinaryStream("data"));
                    result = (RunTask) inputStream.readObject();
                    result.setQueueId(id);
                }
                catch( Exception ex )
                {
                    // A row whose data cannot be deserialized or cast leaves result null but keeps
                    // its id, which leads to the row's deletion below.
                    getLogger().error( "error read task id="+id+" from DB", ex );
                }
                break;
            }
        }
        if( result!= null )
        {
            // Marking the row executed keeps the select above from returning it again.
            query = "UPDATE " + QUEUE_TABLE + " SET executed=1, start_time=NOW() WHERE id=?";
            try ( PreparedStatement ps = con.prepareStatement( query ) )
            {
                ps.setInt( 1, result.getQueueId() );
                ps.executeUpdate();
            }
        }
        else if(id > 0)
        {
            // если не удалось достать задачу из БД, удаляем её оттуда
            removeTask( id );

            return null;
        }

        return result;
    }

    public List<RunTask> getNextTasks()
        throws SQLException
    {
        // Rows are split into waiting ones (taskNew) and executed ones (taskActive); taskToExecute
        // collects the accepted waiting tasks and taskQueueIdToDelete the rows to remove.
        List<RunTask> taskNew = new ArrayList<>();
        List<RunTask> taskActive = new ArrayList<>();
        List<Integer> taskQueueIdToDelete = new ArrayList<>();

        List<RunTask> taskToExecute = new ArrayList<>();

        // Ascending id order means that among waiting tasks with the same queue key, the oldest is
        // accepted and later ones are deleted.
        String query = "SELECT * FROM " + QUEUE_TABLE + " ORDER BY id ASC";
        try ( PreparedStatement ps = con.prepareStatement( query );
             ResultSet rs = ps.executeQuery() )
        {
            while( rs.next() )
            {
                int id = rs.getInt( "id" );
                RunTask result = null;
                try
                {
                    ObjectInputStream inputStream = new ObjectInputStream( rs.getBinaryStream( "data" ));
                    result = (RunTask) inputStream.readObject();
                }
                catch( Exception ex )
                {
                    getLogger().error( "get next tasks: error read task id="+id+" from DB", ex );

                    // Unreadable rows are marked for deletion and take no part in the duplicate
                    // checks.
                    taskQueueIdToDelete.add(id);

                    continue;
                }
                result.setQueueId(id);

                boolean executed = rs.getBoolean("executed");
                if(executed)
                {
                    taskActive.add(result);
                }
                else
                {
                    taskNew.add(result);
                }
            }
        }

// для каждой новой задачи, проверяем является ли она дублем подготовленной к выполнению
// или такая же уже выполняется. В случае дубля, удаляем новую задачу и не выполняем
        newtasks :
        for(RunTask nextTask : taskNew)
        {
            String nextTaskUniqKeyQueue = nextTask.getUniqueKeyQueue();
            String nextTaskUniqKeyParallel = nextTask.getUniqueKeyParallel();
            getLogger().info("get next tasks: new task id="+nextTask.getQueueId()+" " + nextTask.getDescription()+(nextTaskUniqKeyQueue !=null ? ", UniqKeyQueue: " + nextTaskUniqKeyQueue : "")+(nextTaskUniqKeyParallel!=null ? ", UniqKeyParallel: "+nextTaskUniqKeyParallel : ""));

            // The queue key is compared only with tasks already accepted in this call, not with
            // running ones; e.g. waiting rows 5 and 6 with key A leave row 5 accepted and row 6
            // deleted. A null key, which RunTask returns by default, skips the check.
            if(nextTaskUniqKeyQueue != null)
            {
                for(RunTask t : taskToExecute)
                {
                    if(nextTaskUniqKeyQueue.equals(t.getUniqueKeyQueue()))
                    {
                        getLogger().info("get next tasks: the task id="+nextTask.getQueueId()+" is duplicated in the task queue (" + nextTaskUniqKeyQueue+ "), a duplicate will be remove");

                        taskQueueIdToDelete.add(nextTask.getQueueId());

                        continue newtasks;
                    }
                }
            }

           // The parallel key is compared only with rows already marked executed; a match skips
           // the task but keeps its row, so it is examined again on a later call.
           if(nextTaskUniqKeyParallel!=null)
            {
                for(RunTask t : taskActive)
                {
                    if(nextTaskUniqKeyParallel.equals(t.getUniqueKeyParallel()))
                    {
                        getLogger().info("get next tasks: the task id="+nextTask.getQueueId()+" is already active/running (" + nextTaskUniqKeyParallel+ "), a duplicate will be ignored");

                        continue newtasks;
                    }
                }
            }

            taskToExecute.add(nextTask);
        }

        // Each accepted row gets executed=1 and the database time as start_time, with one UPDATE
        // per row.
        for(RunTask result : taskToExecute)
        {
            query = "UPDATE " + QUEUE_TABLE + " SET executed=1, start_time=NOW() WHERE id=?";
            try ( PreparedStatement psUpdate = con.prepareStatement(query))
            {
                psUpdate.setInt(1, result.getQueueId());
                psUpdate.executeUpdate();
            }
        }

        // Deletion comes after marking and covers both unreadable rows and queue-key duplicates.
        if(!taskQueueIdToDelete.isEmpty())
        {
            getLogger().info( "get next tasks: delete tasks id=" + Utils.toString(taskQueueIdToDelete));
            for(Integer id : taskQueueIdToDelete)
                removeTask(id);
        }

        // The returned tasks carry their queue ids, which RunTask.run later passes to
        // SchedulerDao.deleteCurrentRunTask when a task finishes.
        return taskToExecute;
    }

    public void clearCurrentPeriodic()
        throws SQLException
    {
        // Deletes every row of the periodic-run table.
        String query = "DELETE FROM " + PERIODIC_RUN_TABLE;
        try ( PreparedStatement ps = con.prepareStatement( query ) )
        {
            ps.executeUpdate();
        }
    }

    public List<TaskData> getTaskDataForReload()
        throws Exception
    {
        List<TaskData> list = new ArrayList<>();
        Date now = new Date();
        // Reads only rows with status 1 whose date1..date2 range contains today; a null bound
        // leaves that side open.
        String query = "SELECT st.*, sc.class FROM scheduled_tasks AS st LEFT JOIN scheduled_class AS sc ON st.class_id=sc.id WHERE ( date1 is null or date1 <= ? ) && ( date2 is null or date2 >= ? ) AND status=1";
        try ( PreparedStatement ps = con.prepareStatement( query ); )
        {
            // Both placeholders get today's date as a java.sql.Date.
            ps.setDate(1, new java.sql.Date(now.getTime()));
            ps.setDate(2, new java.sql.Date(now.getTime()));
            try( ResultSet rs = ps.executeQuery(); )
            {
                while( rs.next() )
                {
                    // The mm, dm, dw, hh and min columns become the month, day, day-of-week, hour
                    // and minute values that canWork later checks.
                    TaskData taskData = new TaskData( rs.getInt( "st.mm" ), rs.getInt( "st.dm" ), rs.getInt( "st.dw" ), rs.getInt( "st.hh" ), rs.getLong( "st.min" ) )
                        .setId( rs.getInt( "st.id" ) );

                    String dependentTasks = rs.getString( "st.dependent_tasks" );
                    // A non-blank dependent_tasks column is parsed as a JSON array; otherwise one
                    // task is built from the row's own columns.
                    if ( Utils.notBlankString( dependentTasks ) )
                        taskData.setDependentTasks( DependentTask.fromJSONArray( new JSONArray( dependentTasks ) ) );
                    else
                    {
                        // The class named on the row itself takes precedence over the class joined
                        // from scheduled_class.
                        String className = (rs.getString( "st.class" ) != null) ? rs.getString( "st.class" ) : rs.getString( "sc.class" );

                        String moduleId = rs.getString( "st.module_id" ); // возможен 'p' в начале
                        String taskParams = rs.getString( "st.params" );

                        boolean isPlugin = moduleId.startsWith( "p" );
                        // A leading 'p' marks a plugin and is stripped before parsing; e.g. "p12"
                        // gives plugin id 12, "5" gives module 5, and text that does not parse
                        // falls back to -1.
                        int id = Utils.parseInt( isPlugin ? moduleId.substring( 1 ) : moduleId, -1 );

                        // создаем фейков
                        DependentTask dependentTask = new DependentTask()
                            .setClassName( className )
                            .setPlugin( isPlugin )
                            .setModuleId( id )
                            .setPriority( rs.getInt( "st.prior" ) )
                            .setTaskStatus( null )  // так как тут старая реализация, то все задачи по-умолчанию включены
                            .setParams( taskParams )
                            .setComment( rs.getString( "st.comment" ))
                            ;

                        List<DependentTask> tasks = new ArrayList<>();
                        tasks.add( dependentTask );
                        taskData.setDependentTasks( tasks );
                    }

                    // Tasks that fail SchedulerUtils.checkExistModule for their module, class and
                    // params are dropped, and the entry is still added even if none remain.
                    taskData.getDependentTasks().removeIf( t -> !SchedulerUtils.checkExistModule( t.isPlugin(), t.getModuleId(), t.getClassName(), t.getParams() ));
                    list.add( taskData );
                }
            }
        }
        return list;
    }

    @Deprecated
    public class PeriodicTaskRun
    {
        public int id;
        public String description;
        public int amount;
    }
}
