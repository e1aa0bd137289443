/*
 * Describes one update task: the class that implements it, its title and comment, when it ran and
 * with what status. Its identifier comes from the Id base, and UpdaterTaskLog entries refer back
 * to it through their taskId field.
 */
package ru.seltevo.bgbilling.kernel.updater.common.bean;

import java.util.Date;
import ru.seltevo.common.model.Id;

public class UpdaterTask extends Id
{
    /**
     * Name of the task's implementing class, held as plain text.
     */
    private String taskClass;
    private String title;
    private String comment;
    private Date runDate;
    private UpdaterTaskLogStatus status;

    public String getTaskClass()
    {
        return taskClass;
    }

    public void setTaskClass( String taskClass)
    {
        this.taskClass = taskClass;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle( String title)
    {
        this.title = title;
    }

    public String getComment()
    {
        return comment;
    }

    public void setComment( String comment)
    {
        this.comment = comment;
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
}
