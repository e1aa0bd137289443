/*
 * Plain bean for one one-off task in the scheduler queue, as returned by getRunningTaskList; its
 * setters return the object so it can be built in one chain.
 */
package ru.seltevo.bgbilling.kernel.task.common.bean;

import java.util.Date;

/**
 * Разовая задача в очереди планировщика
 */
public class RunningTask
{
    private int id;
    private String description;
    /**
     * Set independently of startTime; the bean does not derive one from the other.
     */
    private boolean executed;
    /**
     * A java.util.Date rather than the LocalDateTime used in BGFutureTask, so it needs no XML
     * adapter in web-service messages.
     */
    private Date startTime;

    public int getId()
    {
        return id;
    }

    public RunningTask setId( int id )
    {
        this.id = id;
        return this;
    }

    public String getDescription()
    {
        return description;
    }

    public RunningTask setDescription( String description )
    {
        this.description = description;
        return this;
    }

    public boolean isExecuted()
    {
        return executed;
    }

    public RunningTask setExecuted( boolean executed )
    {
        this.executed = executed;
        return this;
    }

    /**
     * null, пока задача ждёт в очереди.
     */
    public Date getStartTime()
    {
        return startTime;
    }

    public RunningTask setStartTime( Date startTime )
    {
        this.startTime = startTime;
        return this;
    }
}
