/*
 * Setup keys of the voice module. Each key has a parameter name, a default value, a title and a
 * description, all exposed through the ParameterMapKey methods. GEOCODE_IMPORT_COMPACT uses the
 * name geocode.import.compact and has the text false as its default value.
 */
package ru.seltevo.bgbilling.modules.voice.server.bean.enums;

import ru.seltevo.common.ParameterMapKey;

/**
 * Конфигурационные ключи модуля телефонии.
 */
public enum ModuleSetupKeys implements ParameterMapKey
{
    /** сжатый импорт географических кодов: диапазоны номеров не разворачиваются */
    GEOCODE_IMPORT_COMPACT( "geocode.import.compact", "false", "Сжатый импорт кодов", "" );

    private final String name;
    private final String defaultValue;
    private final String title;
    private final String description;

    private ModuleSetupKeys( String name, String defaultValue, String title, String description )
    {
        this.name = name;
        this.defaultValue = defaultValue;
        this.title = title;
        this.description = description;
    }

    /**
     * Implements ParameterMapKey by returning the parameter name given to the constant.
     */
    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public String getDefaultValue()
    {
        return defaultValue;
    }

    @Override
    public String getTitle()
    {
        return title;
    }

    @Override
    public String getDescription()
    {
        return description;
    }
}
