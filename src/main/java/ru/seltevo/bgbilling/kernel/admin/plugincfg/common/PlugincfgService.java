/*
 * Web-service contract to list installed plugins, fetch one by id, and save a plugin's enabled
 * flag and config in a single call.
 */
package ru.seltevo.bgbilling.kernel.admin.plugincfg.common;

import java.util.List;

import ru.seltevo.bgbilling.common.BGException;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;

/**
 * Установленные плагины: включение и конфигурация.
 */
@WebService
public interface PlugincfgService
{
    public List<PluginItem> getPlugins() throws BGException;

    public PluginItem getPlugin( @WebParam(name = "id") int id ) throws BGException;

    public void updatePlugin( @WebParam(name = "pluginItem") PluginItem pluginItem ) throws BGException;
}
