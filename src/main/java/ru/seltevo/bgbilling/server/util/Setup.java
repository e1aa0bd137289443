package ru.seltevo.bgbilling.server.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.commons.dbcp2.DriverManagerConnectionFactory;
import org.apache.commons.dbcp2.PoolableConnection;
import org.apache.commons.dbcp2.PoolableConnectionFactory;
import org.apache.commons.dbcp2.PoolingDataSource;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.kernel.container.ws.common.Distribution;
import ru.seltevo.bgbilling.kernel.container.ws.common.WSClient;
import seltevo.billing.server.util.Config;

/**
 * Настройки сервера: файл data/data.properties, поверх него конфигурация ядра из module_config (mid=0),
 * пулы соединений с БД (основная, slave- и trash-базы), настройки модулей и кэш конфигураций.
 */
public class Setup
    extends DefaultServerSetup
{
    private static final Logger logger = LogManager.getLogger();

    public enum DBType
    {
        MYSQL, POSTGRE
    }

    private static volatile Setup setup;

    public static Setup getSetup()
    {
        return setup;
    }

    public static void setSetup(Setup value)
    {
        setup = value;
    }

    private final Pool masterPool;
    private final Map<String, Pool> slavePools = new ConcurrentHashMap<String, Pool>();
    private final Map<String, Pool> trashPools = new ConcurrentHashMap<String, Pool>();
    private final Map<String, Boolean> replicationNotBehind = new ConcurrentHashMap<String, Boolean>();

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
        fileData = new ConcurrentHashMap<String, String>(data);

        masterPool = new Pool("master", get("db.driver", null), get("db.url", null), get("db.user", null), get("db.pswd", ""));

        for (String id : ids("db.slave."))
        {
            slavePools.put(id, new Pool("slave " + id, get("db.driver", null), get("db.slave." + id + ".url", null),
                get("db.slave." + id + ".user", get("db.user", null)), get("db.slave." + id + ".pswd", get("db.pswd", ""))));
            replicationNotBehind.put(id, true);
        }
        for (String id : ids("db.trash."))
        {
            trashPools.put(id, new Pool("trash " + id, get("db.driver", null), get("db.trash." + id + ".url", null),
                get("db.trash." + id + ".user", get("db.user", null)), get("db.trash." + id + ".pswd", get("db.pswd", ""))));
        }

        loadKernelConfig();
    }

    /**
     * Коды баз из ключей вида prefix.&lt;id&gt;.url
     */
    private Set<String> ids(String prefix)
    {
        Set<String> result = new TreeSet<String>();
        for (String key : fileData.keySet())
        {
            if (key.startsWith(prefix) && key.endsWith(".url"))
            {
                result.add(key.substring(prefix.length(), key.length() - 4));
            }
        }
        return result;
    }

    /**
     * Конфигурация ядра (module_config, mid=0) поверх файла; ключи db.* берутся только из файла.
     */
    private void loadKernelConfig()
    {
        Map<String, String> merged = new ConcurrentHashMap<String, String>();
        try (Connection con = getDBConnectionFromPool())
        {
            for (Map.Entry<String, String> e : new ModuleSetup(con, 0).entrySet())
            {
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
        merged.putAll(fileData);
        data.putAll(merged);
        data.keySet().retainAll(merged.keySet());
    }

    @Override
    public void set(String key, String value)
    {
        super.set(key, value);
        if (value == null)
        {
            fileData.remove(key);
        }
        else
        {
            fileData.put(key, value);
        }
    }

    public Connection getDBConnectionFromPool()
    {
        return masterPool.getConnection();
    }

    /**
     * Соединение со slave-базой, не отстающей от основной; без такой базы - с основной.
     */
    public Connection getDBSlaveConnectionFromPool()
    {
        for (Map.Entry<String, Pool> e : slavePools.entrySet())
        {
            if (isReplicationNotBehindMaster(e.getKey()))
            {
                return e.getValue().getConnection();
            }
        }
        return getDBConnectionFromPool();
    }

    public Connection getSlaveConnectionFromPool(String slaveId)
    {
        Pool pool = slavePools.get(slaveId);
        return pool != null ? pool.getConnection() : null;
    }

    public Connection getTrashConnectionFromPool(String trashId)
    {
        Pool pool = trashPools.get(trashId);
        return pool != null ? pool.getConnection() : null;
    }

    /**
     * Соединение с trash-базой, куда пишется таблица (ключ db.trash.table.&lt;таблица&gt; или db.trash.default),
     * иначе с основной базой.
     */
    public Connection getDBTrashOrMasterConnectionFromPool(String tableName)
    {
        Pool pool = trashPool(tableName);
        return pool != null ? pool.getConnection() : getDBConnectionFromPool();
    }

    public Connection getDBTrashOrSlaveConnectionFromPool(String tableName)
    {
        Pool pool = trashPool(tableName);
        return pool != null ? pool.getConnection() : getDBSlaveConnectionFromPool();
    }

    private Pool trashPool(String tableName)
    {
        String id = get("db.trash.table." + tableName, get("db.trash.default", null));
        return id != null ? trashPools.get(id) : null;
    }

    /**
     * Отдельное соединение вне пула.
     */
    public Connection getDBConnection()
    {
        try
        {
            Properties properties = new Properties();
            properties.setProperty("user", get("db.user", ""));
            properties.setProperty("password", get("db.pswd", ""));
            return java.sql.DriverManager.getConnection(get("db.url", null), properties);
        }
        catch (SQLException e)
        {
            throw new IllegalStateException(e);
        }
    }

    public Set<String> getSlaveBaseId()
    {
        return Collections.unmodifiableSet(slavePools.keySet());
    }

    public Set<String> getTrashBaseId()
    {
        return Collections.unmodifiableSet(trashPools.keySet());
    }

    public boolean isReplicationNotBehindMaster(String slaveId)
    {
        return replicationNotBehind.getOrDefault(slaveId, false);
    }

    public void setReplicationNotBehindMaster(String slaveId, boolean value)
    {
        replicationNotBehind.put(slaveId, value);
    }

    public DBType dbType()
    {
        String url = get("db.url", "");
        return url.startsWith("jdbc:postgresql") ? DBType.POSTGRE : DBType.MYSQL;
    }

    public String getPoolStatus()
    {
        StringBuilder result = new StringBuilder(masterPool.status());
        for (Pool pool : slavePools.values())
        {
            result.append("\n").append(pool.status());
        }
        for (Pool pool : trashPools.values())
        {
            result.append("\n").append(pool.status());
        }
        return result.toString();
    }

    /**
     * Стеки вызовов, взявших соединения из пулов и ещё не вернувших их.
     */
    public String getPoolStackTrace()
    {
        StringBuilder result = new StringBuilder(masterPool.stackTrace());
        for (Pool pool : slavePools.values())
        {
            result.append(pool.stackTrace());
        }
        for (Pool pool : trashPools.values())
        {
            result.append(pool.stackTrace());
        }
        return result.toString();
    }

    public ModuleSetup getModuleSetup(int moduleId)
    {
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
        if (moduleId == 0)
        {
            loadKernelConfig();
            distribution = null;
        }
    }

    /**
     * Конфигурация класса clazz для модуля, построенная конструктором (int moduleId, ModuleSetup, Setup)
     * и хранимая до перезагрузки настроек модуля.
     */
    @SuppressWarnings("unchecked")
    public <T extends Config> T getConfig(int moduleId, Class<T> clazz)
    {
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
        if (value == null || new java.io.File(value).isAbsolute() || value.contains(":/"))
        {
            return value;
        }
        return new java.io.File(System.getProperty("bgbilling.home", "."), value).getPath();
    }

    private class Pool
    {
        private final String name;
        private final GenericObjectPool<PoolableConnection> pool;
        private final PoolingDataSource<PoolableConnection> dataSource;
        private final Map<Connection, Throwable> borrowed = new ConcurrentHashMap<Connection, Throwable>();

        Pool(String name, String driver, String url, String user, String pswd)
        {
            this.name = name;
            try
            {
                if (driver != null)
                {
                    Class.forName(driver);
                }
            }
            catch (ClassNotFoundException e)
            {
                throw new IllegalStateException("Не найден драйвер БД " + driver, e);
            }

            Properties properties = new Properties();
            if (user != null)
            {
                properties.setProperty("user", user);
            }
            properties.setProperty("password", pswd == null ? "" : pswd);

            PoolableConnectionFactory factory = new PoolableConnectionFactory(new DriverManagerConnectionFactory(url, properties), null);
            factory.setValidationQuery("SELECT 1");
            factory.setDefaultAutoCommit(true);
            pool = new GenericObjectPool<PoolableConnection>(factory);
            pool.setMinIdle(getInt("db.minIdle", 1));
            pool.setMaxIdle(getInt("db.maxIdle", 20));
            pool.setMaxTotal(getInt("db.maxActive", 300));
            pool.setTestOnBorrow(true);
            factory.setPool(pool);
            dataSource = new PoolingDataSource<PoolableConnection>(pool);
        }

        Connection getConnection()
        {
            try
            {
                Connection con = dataSource.getConnection();
                Connection[] holder = new Connection[1];
                InvocationHandler handler = (proxy, method, args) -> {
                    if ("close".equals(method.getName()) && method.getParameterCount() == 0)
                    {
                        borrowed.remove(holder[0]);
                    }
                    try
                    {
                        return method.invoke(con, args);
                    }
                    catch (java.lang.reflect.InvocationTargetException e)
                    {
                        throw e.getCause();
                    }
                };
                holder[0] = (Connection)Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] { Connection.class }, handler);
                borrowed.put(holder[0], new Throwable("Connection borrowed " + new Date() + " by " + Thread.currentThread().getName()));
                return holder[0];
            }
            catch (SQLException e)
            {
                throw new IllegalStateException("Ошибка получения соединения с БД (" + name + ")", e);
            }
        }

        String status()
        {
            return "Pool " + name + ": active=" + pool.getNumActive() + ", idle=" + pool.getNumIdle() + ", maxActive=" + pool.getMaxTotal();
        }

        String stackTrace()
        {
            StringBuilder result = new StringBuilder();
            for (Throwable t : borrowed.values())
            {
                result.append(name).append(": ").append(t.getMessage()).append("\n");
                Arrays.stream(t.getStackTrace()).skip(2).forEach(e -> result.append("\tat ").append(e).append("\n"));
            }
            return result.toString();
        }
    }
}
