/*
 * Hands out single free addresses taken from a fixed set of categories. It asks
 * IpResourceRuntimeManager for a batch of reserves only when its local queue holds no live
 * entries. The methods that touch the queue are synchronized, because ArrayDeque is not
 * thread-safe. config is volatile, so setConfig takes effect on the next batch without locking.
 * Every count except the local one is delegated to the runtime manager for the same categories.
 */
package ru.seltevo.oss.systems.inventory.resource.server.ip.dynamic;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.oss.systems.inventory.resource.common.bean.IpResourceReserve;

/**
 * Пул выдачи адресов из набора категорий: адреса резервируются в менеджере пачками по fetchSize
 * и выдаются из локального запаса. Пул может использоваться под несколькими именами (names).
 */
public class IpResourceReserveManager
{
    /**
     * Параметры пула: размер пачки резервирования и время резерва (мс).
     */
    public static class IpResourceReserveManagerConfig
    {
        /**
         * Defaults are 10 addresses per batch and reserves held for 60000 ms.
         */
        private int fetchSize = 10;
        private long reserveTimeout = 60000;

        public int getFetchSize()
        {
            return fetchSize;
        }

        public void setFetchSize( int fetchSize )
        {
            this.fetchSize = fetchSize;
        }

        public long getReserveTimeout()
        {
            return reserveTimeout;
        }

        public void setReserveTimeout( long reserveTimeout )
        {
            this.reserveTimeout = reserveTimeout;
        }
    }

    /**
     * The names under which this pool is used. It is a concurrent set, so it can change without
     * the pool's lock.
     */
    final Set<String> names = ConcurrentHashMap.newKeySet();

    private final int moduleId;
    /**
     * A LinkedHashSet keeps the category ids in the order they were added.
     */
    private final LinkedHashSet<Integer> categories;
    private final IpResourceRuntimeManager manager;
    private final Deque<IpResourceReserve> local = new ArrayDeque<>();
    private volatile IpResourceReserveManagerConfig config = new IpResourceReserveManagerConfig();

    public IpResourceReserveManager( Setup setup, int moduleId, LinkedHashSet<Integer> categories, IpResourceRuntimeManager manager )
    {
        this.moduleId = moduleId;
        this.categories = categories;
        this.manager = manager;
    }

    public void setConfig( IpResourceReserveManagerConfig config )
    {
        this.config = config;
    }

    public Set<Integer> getIpResourceCategoryIds()
    {
        // Returns the pool's own set, not a copy.
        return categories;
    }

    /**
     * Свободный адрес из пула или null; при пустом запасе резервирует новую пачку.
     */
    public synchronized IpResourceReserve reserve()
        throws Exception
    {
        long now = System.currentTimeMillis();
        // Expired entries are dropped first, so a new batch is fetched only when nothing usable is
        // left. An entry whose reserve ended at or before now is never returned.
        local.removeIf( r -> r.getTimeTo() <= now );
        if( local.isEmpty() )
        {
            List<IpResourceReserve> list = new ArrayList<>();
            // A fetchSize of 0 or less still requests one address.
            manager.reserve( list, categories, now, config.getReserveTimeout(), Math.max( config.getFetchSize(), 1 ) );
            local.addAll( list );
        }
        // Returns null when the manager could not reserve anything.
        return local.poll();
    }

    /**
     * Сбрасывает локальный запас (например, при смене настроек); его резервы истекут по времени.
     */
    public synchronized void pauseBatchReserve()
    {
        local.clear();
    }

    public long getSize()
        throws Exception
    {
        return manager.getSize( categories );
    }

    public long getOccupiedCount()
        throws Exception
    {
        return manager.getOccupiedCount( categories );
    }

    public long getReservedCount()
        throws Exception
    {
        return manager.getReservedCount( categories );
    }

    public synchronized int getLocalReservedCount()
    {
        // Synchronized because it reads the same deque that reserve changes.
        return local.size();
    }

    public int getFetchSize()
    {
        return config.getFetchSize();
    }

    @Override
    public String toString()
    {
        return "IpResourceReserveManager[moduleId=" + moduleId + ", categories=" + categories + ", names=" + names + "]";
    }
}
