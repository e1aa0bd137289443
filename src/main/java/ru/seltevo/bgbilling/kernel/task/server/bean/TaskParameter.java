/*
 * Holds one scheduler task parameter, with a key, title and default value, and its setters return
 * the object itself so calls can be chained.
 */
package ru.seltevo.bgbilling.kernel.task.server.bean;

/**
 * Параметр задачи планировщика: ключ в параметрах задачи, название и значение по умолчанию
 */
public class TaskParameter
{
    private String key;
    private String title;
    private String defaultValue;

    public String getKey()
    {
        return key;
    }

    public TaskParameter setKey( String key )
    {
        this.key = key;
        return this;
    }

    public String getTitle()
    {
        return title;
    }

    public TaskParameter setTitle( String title )
    {
        this.title = title;
        return this;
    }

    public String getDefaultValue()
    {
        return defaultValue;
    }

    public TaskParameter setDefaultValue( String defaultValue )
    {
        this.defaultValue = defaultValue;
        return this;
    }
}
