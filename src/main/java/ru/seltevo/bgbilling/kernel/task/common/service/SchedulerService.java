/*
 * Web-service contract between the scheduler client and server. It covers listing, saving,
 * deleting and running package tasks, the run queue and log, and the modules, task classes and
 * parameters offered for new package entries. Every call can fail with BGException.
 */
package ru.seltevo.bgbilling.kernel.task.common.service;

import java.util.List;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.task.common.bean.PackageTaskData;
import ru.seltevo.bgbilling.kernel.task.common.bean.PeriodicTask;
import ru.seltevo.bgbilling.kernel.task.common.bean.RunningTask;
import ru.seltevo.bgbilling.kernel.task.common.bean.SchedulerTaskLog;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.SearchResult;

@WebService
public interface SchedulerService
{
    public List<PackageTaskData> packageTaskDataList( @WebParam(name = "componentId") int componentId, @WebParam(name = "plugin") boolean plugin ) throws BGException;

    public List<IdTitle> getSchedulerTasks() throws BGException;

    /**
     * Keys identify modules or plugins; the editor treats a key starting with "p" as a plugin and
     * hides keys starting with "-".
     */
    public List<KeyValue> getModuleAndPluginList() throws BGException;

    /**
     * Takes a module key from getModuleAndPluginList, passed as a String.
     */
    public List<KeyValue> getAvailableSchedulerTasks( @WebParam(name = "moduleId") String moduleId ) throws BGException;

    public int getActiveTaskCount() throws BGException;

    /**
     * The editor sends the whole edited object here on save.
     */
    public void updateTask( @WebParam(name = "taskData") PackageTaskData taskData ) throws BGException;

    public void deleteTask( @WebParam(name = "taskId") int taskId ) throws BGException;

    public void immediateRun( @WebParam(name = "taskData") PackageTaskData taskData ) throws BGException;

    public List<RunningTask> getRunningTaskList() throws BGException;

    public List<PeriodicTask> getPeriodicTaskList() throws BGException;

    public void deleteCurrentRunTask( @WebParam(name = "taskId") int taskId ) throws BGException;

    public SearchResult<SchedulerTaskLog> getTaskLog( @WebParam(name = "currId") int currId, @WebParam(name = "period") Period period, @WebParam(name = "page") Page page ) throws BGException;

    /**
     * Returns JSON text, which the editor reads as an array of objects with title, key and
     * defaultValue.
     */
    public String getTaskParameters( @WebParam(name = "className") String className ) throws BGException;
}
