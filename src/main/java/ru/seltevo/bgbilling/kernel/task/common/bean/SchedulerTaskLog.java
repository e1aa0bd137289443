/*
 * Plain bean for one row of the scheduler run log, returned in pages by getTaskLog, with a
 * duration computed from its two times.
 */
package ru.seltevo.bgbilling.kernel.task.common.bean;

/**
 * Запись журнала выполнения заданий планировщика; время - в миллисекундах от эпохи
 */
public class SchedulerTaskLog
{
    private int id;
    private int taskId;
    private String taskTitle;
    private long startTime;
    private long finishTime;

    public int getId()
    {
        return id;
    }

    public void setId( int id )
    {
        this.id = id;
    }

    public int getTaskId()
    {
        return taskId;
    }

    public void setTaskId( int taskId )
    {
        this.taskId = taskId;
    }

    public String getTaskTitle()
    {
        return taskTitle;
    }

    public void setTaskTitle( String taskTitle )
    {
        this.taskTitle = taskTitle;
    }

    public long getStartTime()
    {
        return startTime;
    }

    public void setStartTime( long startTime )
    {
        this.startTime = startTime;
    }

    public long getFinishTime()
    {
        return finishTime;
    }

    public void setFinishTime( long finishTime )
    {
        this.finishTime = finishTime;
    }

    /**
     * Derived, not stored: a start of 1000 and a finish of 4500 give 3500 ms, and a finish of 0
     * gives a negative value.
     */
    public long getDuration()
    {
        return finishTime - startTime;
    }
}
