/*
 * Setup keys of the TV module. Each key has a parameter name, a default value, a title and a
 * description, all exposed through the ParameterMapKey methods. CONTRACT_STATUS_ACTIVE_CODES uses
 * the name contract.status.active.codes and has the text 0 as its default value.
 */
package ru.seltevo.bgbilling.modules.tv.server.bean.enums;

import ru.seltevo.common.ParameterMapKey;

/**
 * Конфигурационные ключи модуля ТВ.
 */
public enum ModuleSetupKeys implements ParameterMapKey
{
    /** коды статусов договора, при которых услуги ТВ активны */
    CONTRACT_STATUS_ACTIVE_CODES( "contract.status.active.codes", "0", "Активные статусы договора", "" );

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
