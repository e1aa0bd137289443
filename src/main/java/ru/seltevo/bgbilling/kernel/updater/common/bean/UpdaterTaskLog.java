/*
 * Records one run of an update task: which task (taskId), when it ran, how it ended and which user
 * started it. The run's own identifier comes from the Id base.
 */
package ru.seltevo.bgbilling.kernel.updater.common.bean;

import java.util.Date;
import ru.seltevo.common.model.Id;

public class UpdaterTaskLog extends Id
{
    /**
     * A plain int, so an unset task reference reads as 0.
     */
    private int taskId;
    private Date runDate;
    private UpdaterTaskLogStatus status;
    private int userId;

    public int getTaskId()
    {
        return taskId;
    }

    public void setTaskId( int taskId)
    {
        this.taskId = taskId;
    }

    public Date getRunDate()
    {
        return runDate;
    }

    public void setRunDate( Date runDate)
    {
        this.runDate = runDate;
    }

    public UpdaterTaskLogStatus getStatus()
    {
        return status;
    }

    public void setStatus( UpdaterTaskLogStatus status)
    {
        this.status = status;
    }

    public int getUserId()
    {
        return userId;
    }

    public void setUserId( int userId)
    {
        this.userId = userId;
    }
}
