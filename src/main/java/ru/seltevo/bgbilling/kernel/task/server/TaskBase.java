/*
 * Base class for scheduler tasks, with a fixed call order. initTask(Setup, int, String) stores the
 * setup and parses the parameters, resolves the module id and then calls the subclass initTask.
 * After that, run or runLocal runs the task. run wraps the work in bookkeeping: it counts up the
 * task's row in scheduled_periodic_run, writes a run-log entry and counts the row back down.
 * runImpl times executeTask inside a ServerContext, creating and pushing one if the thread has
 * none, and commits it afterwards.
 */
package ru.seltevo.bgbilling.kernel.task.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.admin.errorlog.server.AlarmSender;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.task.common.bean.SchedulerTaskLog;
import ru.seltevo.bgbilling.kernel.task.server.bean.TaskParameter;
import ru.seltevo.bgbilling.kernel.task.server.dao.SchedulerDao;
import ru.seltevo.bgbilling.kernel.task.server.emun.TaskStatus;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.sql.ConnectionSet;
import ru.seltevo.common.worker.ThreadContext;

public abstract class TaskBase extends BGLogger
{
    /**
     * Moves from NOTSTARTED to WORKING to FINISHED only inside runImpl; it stays WORKING if
     * executeTask throws.
     */
    private TaskStatus status = TaskStatus.STATUS_NOTSTARTED;

    private Date startTime;

    private Date finishTime;

    private Calendar operating_time;

    protected int taskId;

    /**
     * Starts true and is replaced by the subclass initTask result; false makes run raise an alarm
     * instead of running, and makes runLocal throw.
     */
    private boolean initOk = true;

    protected Setup setup;

    protected Preferences taskSetup;

    /**
     * -1 means unset; initModuleId fills it from "mid" only while it is still -1, so a setModuleId
     * call made before initTask wins.
     */
    protected int moduleId = -1;

    private int priority;

    protected Exception error = null;

    public TaskBase initTask(Setup setup, int taskId, String params)
    {
        this.taskId = taskId;
        this.setup = setup;

        // Parameters are one "key=value" entry per line, separated by "\r\n".
        taskSetup = new Preferences(params, "\r\n");

        // Runs before the subclass initTask so that subclasses already see the resolved module id.
        initModuleId();

        initOk = this.initTask();

        return this;
    }

    public void run()
    {
        if (initOk)
        {
            // Registration and removal bracket the work; removal still happens after a failure
            // because the exception is held back until the end.
            putMyselfIntoTable();
            RuntimeException failure = null;
            try
            {
                runImpl();
            }
            catch (RuntimeException ex)
            {
                // startTime was already set as the first step of runImpl, so only finishTime is
                // missing; setting it here lets the log entry below be written before the
                // exception is rethrown.
                failure = ex;
                finishTime = new Date();
            }
            // для задач с ID=0 запись в журнал выполнения можно отключить настройкой
            if(taskId != 0 || (taskId == 0 && setup.getBoolean("task.log.for.task.id.0", true)))
            {
                try (Connection con = setup.getDBConnectionFromPool())
                {
                    SchedulerTaskLog taskLog = new SchedulerTaskLog();

                    taskLog.setTaskId(taskId);
                    taskLog.setTaskTitle(this.getDescription());
                    taskLog.setStartTime(startTime.getTime());
                    taskLog.setFinishTime(finishTime.getTime());

                    new SchedulerDao(con).updateTaskLog(taskLog);
                }
                catch (SQLException | BGException ex)
                {
                    // A failed log write is only logged, so the counter decrement below still
                    // happens.
                    logError(ex);
                }
            }
            removeMyselfFromTable();
            if (failure != null)
                throw failure;
        }
        else
        {
            // Initialisation failure path: sends an alarm under this key and logs the task id
            // instead of running the task.
            String key = "scheduler.task.init.error";
            StringBuilder message = new StringBuilder();
            message.append("Ошибка инициализации задачи планировщика с кодом ").append(this.taskId);
            message.append(".\nДетали ошибки вы можете найти в логах планировщика.\n");
            message.append("Найдите задачу с указанным кодом в таблице задач планировщика и скорректируйте ее конфигурацию.");

            AlarmSender.sendAlarm(
                key,
                0L,
                "Ошибка инициализации задачи планировщика",
                message.toString()
            );

            getLogger().error("[taskId#" + this.taskId + "] Task init error!");
        }
    }

    /**
     * Runs the task directly, without the table counter, the run log or the alarm; an
     * initialisation failure surfaces as a BGException instead.
     */
    public void runLocal() throws BGException
    {
        if (!initOk)
            throw new BGException("Ошибка инициализации задачи");

        runImpl();
    }

    private void runImpl()
    {
        startTime = new Date();
        status = TaskStatus.STATUS_WORKING;

        // The new context takes the module id from the field, including a value set through
        // setModuleId.
        int moduleId = this.moduleId;

        // Reuses the thread's existing context if there is one; only a missing context makes the
        // task create, and later discard, its own.
        ServerContext context = (ServerContext) ThreadContext.get();
        if (context == null)
        {
            context = new ServerContext(setup, ConnectionSet.newInstance(setup, true), moduleId, 0);

            // push returns the previous context, and the finally block restores it even if
            // executeTask throws a runtime exception.
            ThreadContext parent = ThreadContext.push(context);
            try
            {
                executeTask();
                context.commit();
            }
            catch (BGException e)
            {
                // A failed commit is only logged; finish time and status below are still recorded.
                getLogger().error(e.getMessage(), e);
            }
            finally
            {
                ThreadContext.pop(context, parent);
            }
        }
        else
        {
            executeTask();
            try
            {
                context.commit();
            }
            catch (BGException e)
            {
                getLogger().error(e.getMessage(), e);
            }

        }

        // Reached only when no runtime exception escaped executeTask.
        finishTime = new Date();

        status = TaskStatus.STATUS_FINISHED;

        getLogger().info("Task finished time=" + (finishTime.getTime() - startTime.getTime()) + " ms.");
    }

    public TaskBase setExecutingTime(Calendar working_time)
    {
        // The calendar is cloned, so later changes made by the caller do not move this task's
        // operating time.
        this.operating_time = (Calendar) working_time.clone();

        return this;
    }

    public void startTask()
    {
        run();
    }

    public Date getStartTime()
    {
        return startTime;
    }

    public Date getFinishTime()
    {
        return finishTime;
    }

    public long getWorkingTime()
    {
        // Returns 0 until both times are known; for example, a start at 1000 ms and a finish at
        // 1750 ms gives 750.
        return ((finishTime != null) && (startTime != null)) ? (finishTime.getTime() - startTime.getTime()) : 0;
    }

    public TaskStatus getTaskStatus()
    {
        return status;
    }

    protected Calendar getOperatingTime()
    {
        return operating_time;
    }

    public Preferences getTaskSetup()
    {
        return taskSetup;
    }

    protected void initModuleId()
    {
        if (this.moduleId == -1)
        {
            this.moduleId = taskSetup.getInt("mid", -1);
        }
    }

    public int getModuleId()
    {
        return moduleId;
    }

    public TaskBase setModuleId(int moduleId)
    {
        this.moduleId = moduleId;

        return this;
    }

    public int getPriority()
    {
        return priority;
    }

    public TaskBase setPriority(int priority)
    {
        this.priority = priority;

        return this;
    }

    protected void removeMyselfFromTable()
    {
        // Task ids of 0 or below are not tracked in the table.
        if (taskId <= 0)
            return;

        // amount counts how many runs of this task are currently in progress.
        String sql = "UPDATE scheduled_periodic_run SET amount=amount-1 WHERE id=?";

        try (Connection con = setup.getDBConnectionFromPool(); PreparedStatement ps = con.prepareStatement(sql))
        {
            ps.setInt(1, taskId);
            ps.executeUpdate();
        }
        catch (Exception ex)
        {
            logError(ex);
        }
    }

    protected void putMyselfIntoTable()
    {
        if (taskId <= 0)
            return;

        String query;
        try (Connection con = setup.getDBConnectionFromPool())
        {
            query = "UPDATE scheduled_periodic_run SET amount=amount+1, description=? WHERE id=?";
            try (PreparedStatement ps = con.prepareStatement(query))
            {
                ps.setString(1, getDescription());
                ps.setInt(2, taskId);
                int updated = ps.executeUpdate();
                // No row yet for this task, so one is inserted with amount 1 instead of being
                // incremented.
                if (updated == 0)
                {
                    query = "INSERT INTO scheduled_periodic_run(id,description,amount) VALUES(?,?,1)";
                    try (PreparedStatement psInsert = con.prepareStatement(query))
                    {
                        psInsert.setInt(1, taskId);
                        psInsert.setString(2, getDescription());
                        psInsert.executeUpdate();
                    }
                }
            }
        }
        catch (Exception ex)
        {
            logError(ex);
        }

    }

    public Exception getError()
    {
        return error;
    }

    protected abstract boolean initTask();

    protected abstract void executeTask();

    public abstract String getDescription();

    protected final String defaultDescription = (taskId > 0) ? "Код задачи планировщика: " + taskId + ". " : "";

    /**
     * Параметры задачи, возможно пустой список.
     */
    public List<TaskParameter> taskParameters()
    {
        // Default is no parameters; a new list is returned on each call, and subclasses override
        // it to declare their own.
        return new ArrayList<>();
    }

    public <T extends TaskBase> T to(Class<T> clazz)
    {
        // The cast is unchecked; clazz serves only to infer T, so a wrong type fails as a
        // ClassCastException where the caller uses the result.
        return (T) this;
    }
}
