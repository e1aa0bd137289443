/*
 * Holds the server settings as one shared instance: the superclass constructor fills data, a copy
 * of it is kept as fileData, and the kernel entries of module 0 are merged over that copy,
 * skipping db.* keys. Per-module ModuleSetup objects and the Config objects built from them stay
 * in concurrent maps until reloadConfig drops them. Reloading module 0 also rebuilds the merged
 * data and forgets the Distribution and WSClient built from it. The scheduler, Distribution and
 * WSClient are created on first request.
 */
package ru.seltevo.bgbilling.server.util;

import java.lang.reflect.Constructor;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.kernel.container.ws.common.Distribution;
import ru.seltevo.bgbilling.kernel.container.ws.common.WSClient;
import seltevo.billing.server.util.Config;

/**
 * Настройки сервера: файл data/data.properties, поверх него конфигурация ядра из module_config (mid=0),
 * настройки модулей и кэш конфигураций.
 */
public class Setup
    extends DefaultServerSetup
{
    private static final Logger logger = LogManager.getLogger();

    /**
     * Volatile so that the double-checked creation in getSetup hands other threads a fully built
     * object.
     */
    private static volatile Setup setup;

    /**
     * Общие настройки; программе, запущенной отдельно и не задавшей их, - настройки домашнего каталога (data/data.properties).
     */
    public static Setup getSetup()
    {
        if (setup == null)
        {
            synchronized (Setup.class)
            {
                // Checked again under the lock so that two threads racing past the first test
                // create only one instance.
                if (setup == null)
                {
                    setup = new Setup("data", "data");
                }
            }
        }
        return setup;
    }

    /**
     * Заданы ли общие настройки, не создавая их: в клиенте их нет.
     */
    public static boolean hasSetup()
    {
        return setup != null;
    }

    /**
     * Replaces the shared instance outright; after this, getSetup returns the given object and
     * never builds the default one.
     */
    public static void setSetup(Setup value)
    {
        setup = value;
    }

    private final Map<String, String> fileData;
    private final Map<Integer, ModuleSetup> moduleSetupMap = new ConcurrentHashMap<Integer, ModuleSetup>();
    private final Map<Integer, Map<Class<?>, Object>> configMap = new ConcurrentHashMap<Integer, Map<Class<?>, Object>>();
    private final Map<String, Object> objects = new ConcurrentHashMap<String, Object>();

    private volatile ScheduledExecutorService scheduledExecutorService;
    private volatile Distribution distribution;
    private volatile WSClient wsClient;

    public Setup(String dir, String name)
    {
        super(dir, name);
        // Snapshot taken before loadKernelConfig changes data, so every reload can start again
        // from the file values.
        fileData = new ConcurrentHashMap<String, String>(data);

        loadKernelConfig();
    }

    /**
     * Конфигурация ядра (module_config, mid=0) поверх файла; ключи db.* берутся только из файла.
     */
    private void loadKernelConfig()
    {
        Map<String, String> merged = new ConcurrentHashMap<String, String>(fileData);
        try (Connection con = getDBConnectionFromPool())
        {
            for (Map.Entry<String, String> e : new ModuleSetup(con, 0).entrySet())
            {
                // db.* keys always come from the file: a file with a=1, db.url=x and module 0 with
                // a=2, db.url=y, b=3 give a=2, db.url=x, b=3.
                if (!e.getKey().startsWith("db."))
                {
                    merged.put(e.getKey(), e.getValue());
                }
            }
        }
        catch (Exception e)
        {
            logger.error("Error load kernel config", e);
        }
        // putAll followed by retainAll leaves data equal to merged, so keys that came only from an
        // earlier kernel config are dropped; if the database read fails, merged is just fileData
        // and data falls back to the file values.
        data.putAll(merged);
        data.keySet().retainAll(merged.keySet());
    }

    @Override
    public void set(String key, String value)
    {
        super.set(key, value);
        // Mirrored into fileData so that a value set at runtime survives a later loadKernelConfig;
        // null removes it there too.
        if (value == null)
        {
            fileData.remove(key);
        }
        else
        {
            fileData.put(key, value);
        }
    }

    public ModuleSetup getModuleSetup(int moduleId)
    {
        // Cached per module; if reading fails, the SQLException becomes an IllegalStateException
        // and nothing is stored, so the next call tries again.
        return moduleSetupMap.computeIfAbsent(moduleId, mid -> {
            try (Connection con = getDBConnectionFromPool())
            {
                return new ModuleSetup(con, mid);
            }
            catch (SQLException e)
            {
                throw new IllegalStateException(e);
            }
        });
    }

    /**
     * Сбрасывает настройки модуля и построенные по ним конфигурации; для 0 - и конфигурацию ядра.
     */
    public void reloadConfig(int moduleId)
    {
        moduleSetupMap.remove(moduleId);
        configMap.remove(moduleId);
        // Distribution and WSClient are built from kernel settings, so they are cleared here and
        // rebuilt on next use.
        if (moduleId == 0)
        {
            loadKernelConfig();
            distribution = null;
            wsClient = null;
        }
    }

    /**
     * Конфигурация класса clazz для модуля, построенная конструктором (int moduleId, ModuleSetup, Setup)
     * и хранимая до перезагрузки настроек модуля.
     */
    @SuppressWarnings("unchecked")
    public <T extends Config> T getConfig(int moduleId, Class<T> clazz)
    {
        // One instance per class within each module; setAccessible allows non-public constructors,
        // and a failure is wrapped and not cached.
        Map<Class<?>, Object> map = configMap.computeIfAbsent(moduleId, mid -> new ConcurrentHashMap<Class<?>, Object>());
        return (T)map.computeIfAbsent(clazz, c -> {
            try
            {
                Constructor<T> constructor = clazz.getDeclaredConstructor(int.class, ModuleSetup.class, Setup.class);
                constructor.setAccessible(true);
                return constructor.newInstance(moduleId, getModuleSetup(moduleId), this);
            }
            catch (Exception e)
            {
                throw new IllegalStateException("Ошибка создания конфигурации " + clazz.getName(), e);
            }
        });
    }

    public void putObject(String key, Object value)
    {
        objects.put(key, value);
    }

    public ScheduledExecutorService getScheduledExecutorService()
    {
        if (scheduledExecutorService == null)
        {
            synchronized (this)
            {
                if (scheduledExecutorService == null)
                {
                    // The thread count is read once, when the pool is first created; later changes
                    // to scheduled.executor.threads do not resize it.
                    scheduledExecutorService = Executors.newScheduledThreadPool(getInt("scheduled.executor.threads", 4));
                }
            }
        }
        return scheduledExecutorService;
    }

    public Distribution getDistribution()
    {
        if (distribution == null)
        {
            distribution = new Distribution(sub("ws.distribution."));
        }
        return distribution;
    }

    public WSClient getWSClient()
    {
        if (wsClient == null)
        {
            wsClient = new WSClient(get("ws.user", null), get("ws.pswd", null));
        }
        return wsClient;
    }

    /**
     * Путь из настроек; относительный считается от домашнего каталога сервера.
     */
    public String getPathProperty(String key, String def)
    {
        String value = get(key, def);
        // Returned unchanged when null, absolute or containing ":/", as a URL does; otherwise it
        // is resolved against the system property bgbilling.home or the working directory, so
        // reports/a.xsl with bgbilling.home=/opt/bg gives /opt/bg/reports/a.xsl.
        if (value == null || new java.io.File(value).isAbsolute() || value.contains(":/"))
        {
            return value;
        }
        return new java.io.File(System.getProperty("bgbilling.home", "."), value).getPath();
    }
}
