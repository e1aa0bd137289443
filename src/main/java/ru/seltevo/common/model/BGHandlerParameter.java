/*
 * Mutable bean with a handler parameter's key, display title and value; the no-argument
 * constructor leaves all three null until the setters fill them.
 */
package ru.seltevo.common.model;

/**
 * Параметр обработчика: ключ, название и значение.
 */
public class BGHandlerParameter
{
    private String key;
    private String title;
    private String value;

    public BGHandlerParameter()
    {
    }

    /**
     * Stores the three strings as given, with no checks, so any of them may be null.
     */
    public BGHandlerParameter( String key, String title, String value )
    {
        this.key = key;
        this.title = title;
        this.value = value;
    }

    public String getKey()
    {
        return key;
    }

    public void setKey( String key )
    {
        this.key = key;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle( String title )
    {
        this.title = title;
    }

    public String getValue()
    {
        return value;
    }

    public void setValue( String value )
    {
        this.value = value;
    }
}
