/*
 * Holds one scheduler package: the schedule masks, an optional date period, status, priority,
 * comment and the ordered list of dependent tasks. It is a plain mutable bean whose setters return
 * the object for chaining; the editor fills it from its fields and sends it to the service as a
 * whole.
 */
package ru.seltevo.bgbilling.kernel.task.common.bean;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.common.model.Period;

/**
 * Пакетное задание планировщика: расписание и задачи, выполняемые по нему одна за другой.
 * Месяцы, дни месяца, дни недели, часы и минуты хранятся битовыми масками (Utils.packValues), 0 -
 * любое значение.
 */
public class PackageTaskData
{
    private int id;
    /**
     * Kept as long because 60 minute values need more bits than an int holds; the other masks fit
     * in an int.
     */
    private long min;
    private int hour;
    private int day;
    private int dayOfWeek;
    private int month;
    /**
     * May be null; the editor then leaves its date fields empty.
     */
    private Period period;
    /**
     * Starts enabled, the same value the editor shows for a null status.
     */
    private TaskStatus taskStatus = TaskStatus.ENABLE;
    /**
     * The editor shows 0 as the normal priority 5.
     */
    private int priority;
    private String comment;
    /**
     * Starts empty; the setter stores the given list itself, not a copy, so later changes to that
     * list show up here.
     */
    private List<DependentTask> dependentTasks = new ArrayList<>();

    public int getId()
    {
        return id;
    }

    public PackageTaskData setId( int id )
    {
        this.id = id;
        return this;
    }

    public long getMin()
    {
        return min;
    }

    public PackageTaskData setMin( long min )
    {
        this.min = min;
        return this;
    }

    public int getHour()
    {
        return hour;
    }

    public PackageTaskData setHour( int hour )
    {
        this.hour = hour;
        return this;
    }

    public int getDay()
    {
        return day;
    }

    public PackageTaskData setDay( int day )
    {
        this.day = day;
        return this;
    }

    public int getDayOfWeek()
    {
        return dayOfWeek;
    }

    public PackageTaskData setDayOfWeek( int dayOfWeek )
    {
        this.dayOfWeek = dayOfWeek;
        return this;
    }

    public int getMonth()
    {
        return month;
    }

    public PackageTaskData setMonth( int month )
    {
        this.month = month;
        return this;
    }

    public Period getPeriod()
    {
        return period;
    }

    public PackageTaskData setPeriod( Period period )
    {
        this.period = period;
        return this;
    }

    public TaskStatus getTaskStatus()
    {
        return taskStatus;
    }

    public PackageTaskData setTaskStatus( TaskStatus taskStatus )
    {
        this.taskStatus = taskStatus;
        return this;
    }

    public int getPriority()
    {
        return priority;
    }

    public PackageTaskData setPriority( int priority )
    {
        this.priority = priority;
        return this;
    }

    public String getComment()
    {
        return comment;
    }

    public PackageTaskData setComment( String comment )
    {
        this.comment = comment;
        return this;
    }

    public List<DependentTask> getDependentTasks()
    {
        return dependentTasks;
    }

    public PackageTaskData setDependentTasks( List<DependentTask> dependentTasks )
    {
        this.dependentTasks = dependentTasks;
        return this;
    }
}
