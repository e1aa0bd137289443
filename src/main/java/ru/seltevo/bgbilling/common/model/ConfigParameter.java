/*
 * Describes one configuration parameter of a handler: its key, its default value, its description
 * and the name of the handler it belongs to. The three-argument constructor leaves handlerName
 * null. The owning handler is set separately through setHandlerName, and the setters return
 * nothing, so they cannot be chained.
 */
package ru.seltevo.bgbilling.common.model;

/**
 * Описание параметра конфигурации обработчика: ключ, значение по умолчанию, описание и
 * обработчик, которому параметр принадлежит.
 */
public class ConfigParameter
{
    private String key;
    private String defaultValue;
    private String description;
    private String handlerName;

    public ConfigParameter()
    {
    }

    public ConfigParameter( String key, String defaultValue, String description )
    {
        this.key = key;
        this.defaultValue = defaultValue;
        this.description = description;
    }

    public String getKey()
    {
        return key;
    }

    public void setKey( String key )
    {
        this.key = key;
    }

    public String getDefaultValue()
    {
        return defaultValue;
    }

    public void setDefaultValue( String defaultValue )
    {
        this.defaultValue = defaultValue;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription( String description )
    {
        this.description = description;
    }

    public String getHandlerName()
    {
        return handlerName;
    }

    public void setHandlerName( String handlerName )
    {
        this.handlerName = handlerName;
    }
}
