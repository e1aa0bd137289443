/*
 * Serves mail configurations by component id, module id and key from a static map. The map is
 * loaded lazily from MailConfigDao on the first lookup and returned as copies. resetCache drops
 * the map, so the next lookup reloads every row through a pooled connection.
 */
package ru.seltevo.bgbilling.kernel.admin.mail.server.bean;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import ru.seltevo.bgbilling.kernel.admin.mail.common.bean.MailConfig;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Кэш настроек писем (mail_config); сбрасывается после изменения настроек.
 */
public class MailConfigCache
    extends BGLogger
{
    /**
     * Shared by all instances. It is volatile so a map published by one thread is seen by others,
     * and null means not loaded yet.
     */
    private static volatile Map<String, MailConfig> cache = null;

    private static String key( String componentId, int moduleId, String key )
    {
        // Example: component "contract", module 0 and key "card" give the map key
        // "contract/0/card".
        return componentId + "/" + moduleId + "/" + key;
    }

    /**
     * Копия настройки письма, null - настройки нет.
     */
    public MailConfig getMailConfig( String componentId, int moduleId, String key )
    {
        // A missing entry, including any lookup on an empty map after a failed load, yields null.
        MailConfig mailConfig = getCache().get( key( componentId, moduleId, key ) );
        return mailConfig != null ? mailConfig.copy() : null;
    }

    public void resetCache()
    {
        cache = null;
    }

    private Map<String, MailConfig> getCache()
    {
        Map<String, MailConfig> result = cache;
        if( result == null )
        {
            result = new HashMap<>();
            Connection con = Setup.getSetup().getDBConnectionFromPool();
            try
            {
                for( MailConfig mailConfig : new MailConfigDao( con ).list() )
                {
                    result.put( key( mailConfig.getComponentId(), mailConfig.getModuleId(), mailConfig.getKey() ), mailConfig );
                }
                // The map is published only after the whole list has loaded. On an exception the
                // partly filled local map is still returned for this call, but cache stays null,
                // so the next call tries the load again.
                cache = result;
            }
            catch( Exception e )
            {
                logError( e );
            }
            finally
            {
                // The pooled connection is closed on both success and failure.
                ServerUtils.closeConnection( con );
            }
        }
        return result;
    }
}
