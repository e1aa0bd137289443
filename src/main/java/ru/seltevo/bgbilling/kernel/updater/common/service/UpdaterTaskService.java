/*
 * Web service for update tasks. searchUpdaterTask pages through tasks by status,
 * getUpdaterTaskLogList lists the runs of one task, and getUpdaterTaskLog returns one run's log as
 * text. The ids chain: a task's id feeds getUpdaterTaskLogList, and an UpdaterTaskLog's id feeds
 * getUpdaterTaskLog.
 */
package ru.seltevo.bgbilling.kernel.updater.common.service;

import java.util.List;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.updater.common.bean.UpdaterTask;
import ru.seltevo.bgbilling.kernel.updater.common.bean.UpdaterTaskLog;
import ru.seltevo.bgbilling.kernel.updater.common.bean.UpdaterTaskLogStatus;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;

@WebService
public interface UpdaterTaskService
{
    public SearchResult<UpdaterTask> searchUpdaterTask( @WebParam(name = "status") UpdaterTaskLogStatus status, @WebParam(name = "page") Page page ) throws BGException;

    public List<UpdaterTaskLog> getUpdaterTaskLogList( @WebParam(name = "updateTaskId") int updateTaskId ) throws BGException;

    public String getUpdaterTaskLog( @WebParam(name = "updateTaskLogId") int updateTaskLogId ) throws BGException;
}
