/*
 * Declares the SOAP web service over module configurations: listing, fetching, saving, deleting,
 * and reading or switching the active one.
 */
package ru.seltevo.bgbilling.kernel.config.common.service;

import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.config.common.bean.ConfigData;
import ru.seltevo.bgbilling.kernel.config.common.bean.ConfigDataDto;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;

/**
 * Конфигурации модулей (module_config): у модуля несколько конфигураций, одна из них активна.
 */
@WebService
public interface ConfigService
{
    /**
     * Takes both module id and config id, so the configuration to activate is named within its
     * module.
     */
    public void moduleConfigActiveSet( @WebParam(name = "moduleId") int moduleId, @WebParam(name = "configId") int configId ) throws BGException;

    public ConfigData moduleConfigActiveGet( @WebParam(name = "moduleId") int moduleId ) throws BGException;

    public ConfigData moduleConfigGet( @WebParam(name = "configId") int configId ) throws BGException;

    public void moduleConfigDelete( @WebParam(name = "moduleId") int moduleId, @WebParam(name = "configId") int configId ) throws BGException;

    /**
     * Returns an int; moduleId is passed apart from the ConfigData, even though ConfigData holds a
     * moduleId of its own.
     */
    public int moduleConfigUpdate( @WebParam(name = "moduleId") int moduleId, @WebParam(name = "config") ConfigData config ) throws BGException;

    /**
     * Lists ConfigDataDto items, which lack the config text; moduleConfigGet returns the full
     * ConfigData.
     */
    public List<ConfigDataDto> moduleConfigList( @WebParam(name = "moduleId") int moduleId ) throws BGException;
}
