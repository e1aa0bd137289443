/*
 * Exposes update-task listing and run-log reading as a web service by delegating each call to a
 * DAO. Each method opens its own DAO on getConnection() inside try-with-resources, so the DAO is
 * closed when the call ends, even when it fails.
 */
package ru.seltevo.bgbilling.kernel.updater.server.service;

import jakarta.jws.WebService;

import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.updater.common.bean.UpdaterTask;
import ru.seltevo.bgbilling.kernel.updater.common.bean.UpdaterTaskLog;
import ru.seltevo.bgbilling.kernel.updater.common.bean.UpdaterTaskLogStatus;
import ru.seltevo.bgbilling.kernel.updater.common.service.UpdaterTaskService;
import ru.seltevo.bgbilling.kernel.updater.server.bean.UpdaterTaskDao;
import ru.seltevo.bgbilling.kernel.updater.server.bean.UpdaterTaskLogDao;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.updater.common.service.UpdaterTaskService")
public class UpdaterTaskServiceImpl
        extends AbstractService
        implements UpdaterTaskService
{
    @Override
    public SearchResult<UpdaterTask> searchUpdaterTask(UpdaterTaskLogStatus status, Page page)
        throws BGException
    {
        // The page may be null; the DAO then substitutes an unlimited first page and stores it on
        // this result.
        SearchResult<UpdaterTask> result = new SearchResult<>(page);

        try(UpdaterTaskDao updaterTaskDao = new UpdaterTaskDao(getConnection()))
        {
            updaterTaskDao.searchUpdaterTaskList(result, status);
        }

        return result;
    }

    @Override
    public List<UpdaterTaskLog> getUpdaterTaskLogList(int updateTaskId)
        throws BGException
    {
        List<UpdaterTaskLog> ret = null;

        try(UpdaterTaskLogDao updaterTaskLogDao = new UpdaterTaskLogDao(getConnection()))
        {
            // Runs come back newest first and without their log text, which getUpdaterTaskLog
            // fetches by run id.
            ret = updaterTaskLogDao.getUpdaterTaskLogList(updateTaskId);
        }

        return ret;
    }

    @Override
    public String getUpdaterTaskLog(int updateTaskLogId)
        throws BGException
    {
        String ret = null;

        try(UpdaterTaskLogDao updaterTaskLogDao = new UpdaterTaskLogDao(getConnection()))
        {
            // Returns null when no log row has this id.
            ret = updaterTaskLogDao.getUpdaterTaskLog(updateTaskLogId);
        }

        return ret;
    }
}
