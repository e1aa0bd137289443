/*
 * Reads and writes scheduler data through one JDBC connection given by the caller, which owns it
 * and its transaction, since no method here commits. Jobs store their schedule fields and a JSON
 * array of dependent tasks. Rows of the old layout instead carry one task in the class, module_id
 * and params columns, which getDependentTasks turns into a one-item list. The log, queue and
 * periodic-run queries serve listing views, and getTaskLog fills a caller's SearchResult along
 * with its page counts. Each public method rethrows an SQLException wrapped in BGException.
 */
package ru.seltevo.bgbilling.kernel.task.server.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.task.common.bean.DependentTask;
import ru.seltevo.bgbilling.kernel.task.common.bean.PackageTaskData;
import ru.seltevo.bgbilling.kernel.task.common.bean.PeriodicTask;
import ru.seltevo.bgbilling.kernel.task.common.bean.RunningTask;
import ru.seltevo.bgbilling.kernel.task.common.bean.SchedulerTaskLog;
import ru.seltevo.bgbilling.kernel.task.common.bean.TaskStatus;
import ru.seltevo.bgbilling.kernel.task.server.TaskCache;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.SearchResult;

/**
 * Задания планировщика (scheduled_tasks), журнал их выполнения (scheduled_task_log), очередь
 * разовых задач (scheduled_task_run) и счётчики выполняющихся периодических заданий
 * (scheduled_periodic_run).
 */
public class SchedulerDao
{
    private static final String TASKS_TABLE = "scheduled_tasks";
    private static final String LOG_TABLE = "scheduled_task_log";
    private static final String QUEUE_TABLE = "scheduled_task_run";
    private static final String PERIODIC_RUN_TABLE = "scheduled_periodic_run";

    /**
     * Shared by every method and never closed here.
     */
    private final Connection con;

    public SchedulerDao( Connection con )
    {
        this.con = con;
    }

    /**
     * @param componentId модуль или плагин, задачи которого нужны; -2 - все задания
     */
    public List<PackageTaskData> getPackageTasks( int componentId, boolean plugin )
        throws BGException
    {
        List<PackageTaskData> result = new ArrayList<>();
        // LEFT JOIN keeps jobs without a scheduled_class row. sc.class is then null and is used
        // only as the fallback for old-layout rows.
        String query = "SELECT st.*, sc.class FROM " + TASKS_TABLE + " AS st LEFT JOIN scheduled_class AS sc ON st.class_id=sc.id ORDER BY st.id";
        try( PreparedStatement ps = con.prepareStatement( query );
             ResultSet rs = ps.executeQuery() )
        {
            while( rs.next() )
            {
                PackageTaskData data = new PackageTaskData()
                    .setId( rs.getInt( "st.id" ) )
                    .setMonth( rs.getInt( "st.mm" ) )
                    .setDay( rs.getInt( "st.dm" ) )
                    .setDayOfWeek( rs.getInt( "st.dw" ) )
                    .setHour( rs.getInt( "st.hh" ) )
                    .setMin( rs.getLong( "st.min" ) )
                    .setPeriod( new Period( rs.getDate( "st.date1" ), rs.getDate( "st.date2" ) ) )
                    .setTaskStatus( TaskStatus.fromStatus( rs.getInt( "st.status" ) ) )
                    .setPriority( rs.getInt( "st.prior" ) )
                    .setComment( rs.getString( "st.comment" ) )
                    .setDependentTasks( getDependentTasks( rs ) );

                // Filtering happens in Java after reading all jobs. A job is kept if any of its
                // tasks has the same plugin flag and module id, so a job whose tasks belong to
                // several components is listed for each of them.
                if( componentId != -2 && data.getDependentTasks().stream().noneMatch( t -> t.isPlugin() == plugin && t.getModuleId() == componentId ) )
                {
                    continue;
                }
                result.add( data );
            }
        }
        catch( SQLException ex )
        {
            throw new BGException( ex );
        }
        return result;
    }

    /**
     * Задачи пакета из dependent_tasks, а у заданий старого вида - одна задача из class, module_id
     * и params.
     */
    private List<DependentTask> getDependentTasks( ResultSet rs )
        throws SQLException
    {
        List<DependentTask> tasks;
        String dependentTasks = rs.getString( "st.dependent_tasks" );
        // A non-blank dependent_tasks value means the new layout. A malformed JSON text throws a
        // JSONException, which the SQLException catch in getPackageTasks does not handle.
        if( Utils.notBlankString( dependentTasks ) )
        {
            tasks = DependentTask.fromJSONArray( new JSONArray( dependentTasks ) );
        }
        else
        {
            // Old layout: a class name in the row wins over the one joined from scheduled_class.
            String className = Utils.notBlankString( rs.getString( "st.class" ) ) ? rs.getString( "st.class" ) : rs.getString( "sc.class" );
            String moduleId = Utils.maskNull( rs.getString( "st.module_id" ) );
            // module_id "p12" means plugin 12, and "3" means module instance 3. An id that does
            // not parse as a number becomes -1.
            boolean isPlugin = moduleId.startsWith( "p" );
            tasks = new ArrayList<>();
            tasks.add( new DependentTask()
                .setClassName( className )
                .setPlugin( isPlugin )
                .setModuleId( Utils.parseInt( isPlugin ? moduleId.substring( 1 ) : moduleId, -1 ) )
                .setTaskStatus( TaskStatus.ENABLE )
                .setParams( rs.getString( "st.params" ) )
                .setComment( "" ) );
        }
        // Tasks without a status count as enabled. Every task takes its title from TaskCache,
        // which is null for a class it does not know as a task.
        for( DependentTask task : tasks )
        {
            if( task.getTaskStatus() == null )
            {
                task.setTaskStatus( TaskStatus.ENABLE );
            }
            task.setTitle( TaskCache.getInstance().getTaskDescription( task.getClassName() ) );
        }
        return tasks;
    }

    /**
     * Задания для выбора в журнале: код и комментарий.
     */
    public List<IdTitle> getTaskList()
        throws BGException
    {
        List<IdTitle> result = new ArrayList<>();
        String query = "SELECT id, comment FROM " + TASKS_TABLE + " ORDER BY id";
        try( PreparedStatement ps = con.prepareStatement( query );
             ResultSet rs = ps.executeQuery() )
        {
            while( rs.next() )
            {
                int id = rs.getInt( 1 );
                String comment = rs.getString( 2 );
                // A job without a comment gets a fallback title ending in its id, for example
                // ID#15.
                result.add( new IdTitle( id, Utils.notBlankString( comment ) ? comment : "Пакетное задание ID#" + id ) );
            }
        }
        catch( SQLException ex )
        {
            throw new BGException( ex );
        }
        return result;
    }

    public void addTask( PackageTaskData taskData )
        throws BGException
    {
        // Jobs added here always use the dependent_tasks layout, so the old-layout columns are
        // filled with empty values.
        String query = "INSERT INTO " + TASKS_TABLE + " SET mm=?, dm=?, dw=?, hh=?, min=?, date1=?, date2=?, status=?, prior=?, comment=?, dependent_tasks=?,"
            + " class_id=0, class='', module_id='', params=''";
        try( PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS ) )
        {
            setTaskParams( ps, taskData );
            ps.executeUpdate();
            // The generated key is written back into taskData so the caller sees the new id. With
            // no key returned, the id is left unchanged.
            try( ResultSet rs = ps.getGeneratedKeys() )
            {
                if( rs.next() )
                {
                    taskData.setId( rs.getInt( 1 ) );
                }
            }
        }
        catch( SQLException ex )
        {
            throw new BGException( ex );
        }
    }

    public void updateTask( PackageTaskData taskData )
        throws BGException
    {
        String query = "UPDATE " + TASKS_TABLE + " SET mm=?, dm=?, dw=?, hh=?, min=?, date1=?, date2=?, status=?, prior=?, comment=?, dependent_tasks=? WHERE id=?";
        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            // setTaskParams binds eleven columns starting at 1 and returns 12, the slot of the
            // WHERE id.
            int index = setTaskParams( ps, taskData );
            ps.setInt( index, taskData.getId() );
            ps.executeUpdate();
        }
        catch( SQLException ex )
        {
            throw new BGException( ex );
        }
    }

    /**
     * The binding order must match the column lists of both addTask and updateTask.
     */
    private int setTaskParams( PreparedStatement ps, PackageTaskData taskData )
        throws SQLException
    {
        Period period = taskData.getPeriod();
        // A null period, or a missing start or end, stores NULL for that date.
        Date date1 = period != null ? period.getDateFrom() : null;
        Date date2 = period != null ? period.getDateTo() : null;

        int index = 1;
        ps.setLong( index++, taskData.getMonth() );
        ps.setLong( index++, taskData.getDay() );
        ps.setLong( index++, taskData.getDayOfWeek() );
        ps.setLong( index++, taskData.getHour() );
        ps.setLong( index++, taskData.getMin() );
        ps.setDate( index++, date1 != null ? new java.sql.Date( date1.getTime() ) : null );
        ps.setDate( index++, date2 != null ? new java.sql.Date( date2.getTime() ) : null );
        // A missing status is stored as enabled.
        ps.setInt( index++, taskData.getTaskStatus() != null ? taskData.getTaskStatus().getStatus() : TaskStatus.ENABLE.getStatus() );
        ps.setInt( index++, taskData.getPriority() );
        ps.setString( index++, Utils.maskNull( taskData.getComment() ) );
        // Stored as JSON array text, the same form getDependentTasks parses back.
        ps.setString( index++, DependentTask.toJSONArray( taskData.getDependentTasks() ).toString() );
        return index;
    }

    public void deleteTask( int taskId )
        throws BGException
    {
        try( PreparedStatement ps = con.prepareStatement( "DELETE FROM " + TASKS_TABLE + " WHERE id=?" ) )
        {
            ps.setInt( 1, taskId );
            ps.executeUpdate();
        }
        catch( SQLException ex )
        {
            throw new BGException( ex );
        }
    }

    /**
     * Удаляет журнал заданий, которых больше нет.
     */
    public void deleteTaskLog()
        throws BGException
    {
        // task_id>0 keeps rows that are not tied to a job. Rows of jobs that still exist are also
        // kept.
        String query = "DELETE FROM " + LOG_TABLE + " WHERE task_id>0 AND task_id NOT IN ( SELECT id FROM " + TASKS_TABLE + " )";
        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            ps.executeUpdate();
        }
        catch( SQLException ex )
        {
            throw new BGException( ex );
        }
    }

    public void updateTaskLog( SchedulerTaskLog taskLog )
        throws BGException
    {
        // Inserts a new row on every call and puts its generated id back into taskLog.
        String query = "INSERT INTO " + LOG_TABLE + " SET task_id=?, title=?, start_time=?, finish_time=?";
        try( PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS ) )
        {
            ps.setInt( 1, taskLog.getTaskId() );
            ps.setString( 2, Utils.maskNull( taskLog.getTaskTitle() ) );
            // Start and finish are epoch milliseconds.
            ps.setTimestamp( 3, new Timestamp( taskLog.getStartTime() ) );
            ps.setTimestamp( 4, new Timestamp( taskLog.getFinishTime() ) );
            ps.executeUpdate();
            try( ResultSet rs = ps.getGeneratedKeys() )
            {
                if( rs.next() )
                {
                    taskLog.setId( rs.getInt( 1 ) );
                }
            }
        }
        catch( SQLException ex )
        {
            throw new BGException( ex );
        }
    }

    /**
     * Журнал за период результата, новые записи первыми.
     *
     * @param taskId задание, -1 - все
     */
    public void getTaskLog( int taskId, SearchResult<SchedulerTaskLog> result )
        throws BGException
    {
        Period period = result.getPeriod();
        List<Object> params = new ArrayList<>();
        // SQL_CALC_FOUND_ROWS lets the FOUND_ROWS() query below return the match count before
        // LIMIT. That query must follow on the same connection.
        StringBuilder query = new StringBuilder( "SELECT SQL_CALC_FOUND_ROWS id, task_id, title, start_time, finish_time FROM " + LOG_TABLE + " WHERE 1=1" );
        // Only a positive taskId filters, so -1 or 0 lists every row, including rows with task_id
        // 0 or less.
        if( taskId > 0 )
        {
            query.append( " AND task_id=?" );
            params.add( taskId );
        }
        if( period != null && period.getDateFrom() != null )
        {
            query.append( " AND start_time>=?" );
            params.add( new java.sql.Date( period.getDateFrom().getTime() ) );
        }
        if( period != null && period.getDateTo() != null )
        {
            // The end day is inclusive: for end day D, rows before the start of D+1 match, so all
            // of D is covered.
            query.append( " AND start_time<DATE_ADD(?, INTERVAL 1 DAY)" );
            params.add( new java.sql.Date( period.getDateTo().getTime() ) );
        }
        query.append( " ORDER BY start_time DESC, id DESC" );
        Page page = result.getPage();
        query.append( Page.toSqlLimit( page ) );

        try( PreparedStatement ps = con.prepareStatement( query.toString() ) )
        {
            for( int i = 0; i < params.size(); i++ )
            {
                // Values are bound in the order their conditions were appended.
                ps.setObject( i + 1, params.get( i ) );
            }
            try( ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                {
                    SchedulerTaskLog log = new SchedulerTaskLog();
                    log.setId( rs.getInt( "id" ) );
                    log.setTaskId( rs.getInt( "task_id" ) );
                    log.setTaskTitle( rs.getString( "title" ) );
                    log.setStartTime( rs.getTimestamp( "start_time" ).getTime() );
                    log.setFinishTime( rs.getTimestamp( "finish_time" ).getTime() );
                    result.getList().add( log );
                }
            }
            try( PreparedStatement psCount = con.prepareStatement( "SELECT FOUND_ROWS()" );
                 ResultSet rs = psCount.executeQuery() )
            {
                // Counts are set only when a page is given. For example, 45 rows with page size 20
                // give (45+19)/20 = 3 pages, and a page size of 0 or less gives 1 page.
                if( rs.next() && page != null )
                {
                    page.setRecordCount( rs.getInt( 1 ) );
                    page.setPageCount( page.getPageSize() > 0 ? (rs.getInt( 1 ) + page.getPageSize() - 1) / page.getPageSize() : 1 );
                }
            }
        }
        catch( SQLException ex )
        {
            throw new BGException( ex );
        }
    }

    public List<RunningTask> getRunningTaskList()
        throws BGException
    {
        List<RunningTask> result = new ArrayList<>();
        // Running tasks (executed DESC) come first, then waiting ones by id. Only running tasks
        // get a start time.
        String query = "SELECT id, description, executed, start_time FROM " + QUEUE_TABLE + " ORDER BY executed DESC, id";
        try( PreparedStatement ps = con.prepareStatement( query );
             ResultSet rs = ps.executeQuery() )
        {
            while( rs.next() )
            {
                boolean executed = rs.getBoolean( 3 );
                result.add( new RunningTask()
                    .setId( rs.getInt( 1 ) )
                    .setDescription( rs.getString( 2 ) )
                    .setExecuted( executed )
                    .setStartTime( executed ? rs.getTimestamp( 4 ) : null ) );
            }
        }
        catch( SQLException ex )
        {
            throw new BGException( ex );
        }
        return result;
    }

    public List<PeriodicTask> getPeriodicTaskList()
        throws BGException
    {
        List<PeriodicTask> result = new ArrayList<>();
        // Only rows with a positive amount are listed, so a job with no run counted does not show.
        String query = "SELECT id, description, amount FROM " + PERIODIC_RUN_TABLE + " WHERE amount>0 ORDER BY id";
        try( PreparedStatement ps = con.prepareStatement( query );
             ResultSet rs = ps.executeQuery() )
        {
            while( rs.next() )
            {
                result.add( new PeriodicTask()
                    .setId( rs.getInt( 1 ) )
                    .setDescription( rs.getString( 2 ) )
                    .setAmount( rs.getInt( 3 ) ) );
            }
        }
        catch( SQLException ex )
        {
            throw new BGException( ex );
        }
        return result;
    }

    /**
     * Убирает разовую задачу из очереди: ждущая задача не будет выполнена.
     */
    public void deleteCurrentRunTask( int id )
        throws BGException
    {
        try( PreparedStatement ps = con.prepareStatement( "DELETE FROM " + QUEUE_TABLE + " WHERE id=?" ) )
        {
            ps.setInt( 1, id );
            ps.executeUpdate();
        }
        catch( SQLException ex )
        {
            throw new BGException( ex );
        }
    }
}
