/*
 * Holds server settings loaded from a properties file and hands out database connections from
 * pools that are built on first use. get gives system properties priority over file values, while
 * set and entrySet work only on the file-backed map. The first pool-related call builds the master
 * pool and one pool for each slave and trash id found in the settings, and later calls reuse them.
 * Pooled connections are returned as proxies that record their borrower until close, which is what
 * getPoolStackTrace reports.
 */
package ru.seltevo.bgbilling.server.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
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

import org.apache.commons.dbcp2.DriverManagerConnectionFactory;
import org.apache.commons.dbcp2.PoolableConnection;
import org.apache.commons.dbcp2.PoolableConnectionFactory;
import org.apache.commons.dbcp2.PoolingDataSource;
import org.apache.commons.pool2.impl.GenericObjectPool;

import ru.seltevo.common.Preferences;

/**
 * Настройки сервера из файла свойств (например, data/data.properties).
 * Значение можно переопределить системным свойством с тем же ключом. Здесь же пулы соединений с БД.
 */
public class DefaultServerSetup
    extends Preferences
{
    public enum DBType
    {
        MYSQL, POSTGRE
    }

    /**
     * Values are trimmed at load; the concurrent map lets get and set run from several threads
     * without locking.
     */
    protected final Map<String, String> data = new ConcurrentHashMap<String, String>();

    /**
     * volatile is required for the double-checked locking in pools(): a thread that sees
     * masterPool set without taking the lock must see a fully built pool.
     */
    private volatile Pool masterPool;
    private final Map<String, Pool> slavePools = new ConcurrentHashMap<String, Pool>();
    private final Map<String, Pool> trashPools = new ConcurrentHashMap<String, Pool>();
    /**
     * Each configured slave starts as true when its pool is created and can be changed through
     * setReplicationNotBehindMaster; an id that was never set reads as false.
     */
    private final Map<String, Boolean> replicationNotBehind = new ConcurrentHashMap<String, Boolean>();

    /**
     * @param bundleName имя набора через точку: "data.data" - файл data/data.properties
     */
    public DefaultServerSetup(String bundleName)
    {
        // For example, "data.data" loads data/data.properties.
        load(bundleName.replace('.', '/') + ".properties");
    }

    protected DefaultServerSetup(String dir, String name)
    {
        load(dir + "/" + name + ".properties");
    }

    private void load(String path)
    {
        Properties properties = new Properties();
        try
        {
            // The path is relative to the bgbilling.home system property, which defaults to the
            // current directory. The file is used if it exists; otherwise a classpath resource
            // with the same relative path is used.
            File file = new File(System.getProperty("bgbilling.home", "."), path);
            try (InputStream in = file.exists() ? new FileInputStream(file) : getClass().getClassLoader().getResourceAsStream(path))
            {
                if (in == null)
                {
                    // This is thrown inside the try, and the RuntimeException catch below rethrows
                    // it unchanged, so its message is not wrapped a second time.
                    throw new IllegalStateException("Не найден файл настроек " + file.getAbsolutePath());
                }
                properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        }
        catch (RuntimeException e)
        {
            // This catch has to come before the Exception catch; otherwise a runtime exception
            // would be wrapped in the generic read-error message.
            throw e;
        }
        catch (Exception e)
        {
            throw new IllegalStateException("Ошибка чтения файла настроек " + path, e);
        }

        for (String key : properties.stringPropertyNames())
        {
            // Values are trimmed, so a trailing space after a value in the file is dropped.
            data.put(key, properties.getProperty(key).trim());
        }
    }

    @Override
    public String get(String key, String def)
    {
        // The system property is checked on every read, so -Dkey=value overrides the file,
        // including a value stored by set.
        String value = System.getProperty(key);
        if (value == null)
        {
            value = data.get(key);
        }
        // def is returned only when neither source has the key.
        return value != null ? value : def;
    }

    @Override
    public void set(String key, String value)
    {
        // A null value removes the key, so a later get returns the system property or the default.
        if (value == null)
        {
            data.remove(key);
        }
        else
        {
            data.put(key, value);
        }
    }

    @Override
    public Set<Map.Entry<String, String>> entrySet()
    {
        // This is the live view of the file-backed map; system-property overrides do not appear in
        // it.
        return data.entrySet();
    }

    /**
     * Пулы соединений создаются при первом обращении: основная база (db.*), slave-базы (db.slave.&lt;id&gt;.url...)
     * и trash-базы (db.trash.&lt;id&gt;.url...).
     */
    private Pool pools()
    {
        if (masterPool == null)
        {
            synchronized (this)
            {
                if (masterPool == null)
                {
                    // The master pool is built into a local variable and published only after the
                    // slave and trash maps are filled.
                    Pool master = new Pool("master", get("db.driver", null), get("db.url", null), get("db.user", null), get("db.pswd", ""));

                    // Slave pools use the master's driver. User and password fall back to db.user
                    // and db.pswd when db.slave.<id>.user or .pswd is absent. For example, setting
                    // only db.slave.1.url gives slave 1 with the master's credentials.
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
                    // masterPool is assigned last, so any thread that sees it non-null, even
                    // outside the lock, also sees the filled slave and trash maps.
                    masterPool = master;
                }
            }
        }
        return masterPool;
    }

    /**
     * Коды баз из ключей вида prefix.&lt;id&gt;.url
     */
    private Set<String> ids(String prefix)
    {
        // A TreeSet sorts the ids and merges duplicates.
        Set<String> result = new TreeSet<String>();
        for (String key : data.keySet())
        {
            if (key.startsWith(prefix) && key.endsWith(".url"))
            {
                // For example, prefix "db.slave." and key "db.slave.1.url" give "1"; subtracting 4
                // removes ".url". Keys such as db.trash.table.x do not end in ".url" and are not
                // taken.
                result.add(key.substring(prefix.length(), key.length() - 4));
            }
        }
        return result;
    }

    public Connection getDBConnectionFromPool()
    {
        return pools().getConnection();
    }

    /**
     * Соединение со slave-базой, не отстающей от основной; без такой базы - с основной.
     */
    public Connection getDBSlaveConnectionFromPool()
    {
        // pools() is called so the slave map is filled before it is iterated.
        pools();
        // The first slave in the map's iteration order that is marked not behind is used; this
        // order is not the sorted id order. If no slave qualifies, a master connection is
        // returned.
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
        pools();
        Pool pool = slavePools.get(slaveId);
        // An unknown id gives null rather than an exception, so the caller must check the result.
        return pool != null ? pool.getConnection() : null;
    }

    public Connection getTrashConnectionFromPool(String trashId)
    {
        pools();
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
        pools();
        // A table-specific key overrides db.trash.default. For example, db.trash.table.log=2 sends
        // table "log" to trash pool 2 and other tables to the default id. An id with no configured
        // pool gives null, and the callers then fall back to master or slave.
        String id = get("db.trash.table." + tableName, get("db.trash.default", null));
        return id != null ? trashPools.get(id) : null;
    }

    /**
     * Отдельное соединение вне пула.
     */
    public Connection getDBConnection()
    {
        // This opens a fresh connection that is neither pooled nor tracked in borrowed; the caller
        // must close it. Here a missing user becomes "", whereas Pool leaves the user unset.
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
        pools();
        return Collections.unmodifiableSet(slavePools.keySet());
    }

    public Set<String> getTrashBaseId()
    {
        pools();
        return Collections.unmodifiableSet(trashPools.keySet());
    }

    public boolean isReplicationNotBehindMaster(String slaveId)
    {
        // Ids that were never configured or set read as false.
        return replicationNotBehind.getOrDefault(slaveId, false);
    }

    public void setReplicationNotBehindMaster(String slaveId, boolean value)
    {
        replicationNotBehind.put(slaveId, value);
    }

    public DBType dbType()
    {
        String url = get("db.url", "");
        // Only a URL starting with jdbc:postgresql counts as PostgreSQL; anything else, including
        // an empty db.url, counts as MySQL.
        return url.startsWith("jdbc:postgresql") ? DBType.POSTGRE : DBType.MYSQL;
    }

    public String getPoolStatus()
    {
        // The master status comes first and then one line per slave and trash pool; calling
        // pools() first makes sure those maps are filled.
        StringBuilder result = new StringBuilder(pools().status());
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
        // The master report comes first, followed by slave and trash reports, each of which
        // already ends in a newline.
        StringBuilder result = new StringBuilder(pools().stackTrace());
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

    /**
     * Wraps one dbcp2 pool for a single database and keeps the proxies that have been handed out
     * and not yet closed.
     */
    private class Pool
    {
        private final String name;
        private final GenericObjectPool<PoolableConnection> pool;
        private final PoolingDataSource<PoolableConnection> dataSource;
        /**
         * Keyed by proxy; the Throwable is captured at borrow time, and its stack trace shows
         * where the connection was taken.
         */
        private final Map<Connection, Throwable> borrowed = new ConcurrentHashMap<Connection, Throwable>();

        Pool(String name, String driver, String url, String user, String pswd)
        {
            this.name = name;
            try
            {
                if (driver != null)
                {
                    // Loads the driver class so DriverManager can find it; a null driver skips
                    // this step.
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
            // A null password is sent as an empty string.
            properties.setProperty("password", pswd == null ? "" : pswd);

            PoolableConnectionFactory factory = new PoolableConnectionFactory(new DriverManagerConnectionFactory(url, properties), null);
            // Together with setTestOnBorrow, each borrow first runs SELECT 1, and a connection
            // that fails it is discarded instead of being handed out.
            factory.setValidationQuery("SELECT 1");
            factory.setDefaultAutoCommit(true);
            pool = new GenericObjectPool<PoolableConnection>(factory);
            // Every pool, whether master, slave or trash, reads its sizes from the same
            // db.minIdle, db.maxIdle and db.maxActive keys.
            pool.setMinIdle(getInt("db.minIdle", 1));
            pool.setMaxIdle(getInt("db.maxIdle", 20));
            pool.setMaxTotal(getInt("db.maxActive", 300));
            pool.setTestOnBorrow(true);
            // The factory and the pool refer to each other, so the pool can only be given to the
            // factory after the pool has been created.
            factory.setPool(pool);
            dataSource = new PoolingDataSource<PoolableConnection>(pool);
        }

        Connection getConnection()
        {
            try
            {
                Connection con = dataSource.getConnection();
                // The handler needs a reference to the proxy, which exists only after
                // newProxyInstance, and a lambda can capture only effectively final locals, so a
                // one-element array carries it.
                Connection[] holder = new Connection[1];
                InvocationHandler handler = (proxy, method, args) -> {
                    // Only the no-argument close removes the entry. Every call, close included, is
                    // then forwarded to the pooled connection, whose close returns it to the pool.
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
                        // The reflection wrapper is unwrapped, so callers receive the original
                        // SQLException or runtime exception.
                        throw e.getCause();
                    }
                };
                holder[0] = (Connection)Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] { Connection.class }, handler);
                // The Throwable created here records the borrow time and thread name.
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
            StringBuilder result = new StringBuilder("Pool " + name + ": borrowed " + borrowed.size() + "\n");
            for (Throwable t : borrowed.values())
            {
                result.append(name).append(": ").append(t.getMessage()).append("\n");
                // skip(2) drops the two innermost frames, Pool.getConnection and its direct caller
                // in this class, so the printed stack starts closer to the code that wanted the
                // connection.
                Arrays.stream(t.getStackTrace()).skip(2).forEach(e -> result.append("\tat ").append(e).append("\n"));
            }
            return result.toString();
        }
    }
}
