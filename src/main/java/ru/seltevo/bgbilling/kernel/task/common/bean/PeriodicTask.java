/*
 * Plain bean for listing a periodic task that is running now, as returned by getPeriodicTaskList;
 * it holds only an id, a description and a count, and its setters return the object for chaining.
 */
package ru.seltevo.bgbilling.kernel.task.common.bean;

/**
 * Выполняющееся сейчас периодическое задание и число его одновременных запусков
 */
public class PeriodicTask
{
    private int id;
    private String description;
    private int amount;

    public int getId()
    {
        return id;
    }

    public PeriodicTask setId( int id )
    {
        this.id = id;
        return this;
    }

    public String getDescription()
    {
        return description;
    }

    public PeriodicTask setDescription( String description )
    {
        this.description = description;
        return this;
    }

    public int getAmount()
    {
        return amount;
    }

    public PeriodicTask setAmount( int amount )
    {
        this.amount = amount;
        return this;
    }
}
