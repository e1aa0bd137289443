package ru.seltevo.bgbilling.kernel.tariff.server.range;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Диапазоны трафика одного договора в кэше: по ключу (узел дерева, ключ диапазона). Доступ к
 * полям - под блокировкой записи.
 */
public class TrafficRangeEntry
{
    private final ReentrantLock lock = new ReentrantLock();

    /** ключ для поиска в map; в map не кладётся */
    public final TrafficRangeKey searchKey = new TrafficRangeKey();
    public final Map<TrafficRangeKey, TrafficRange> map = new HashMap<>();
    /** есть несохранённые изменения */
    public volatile boolean delta = false;

    /**
     * Reentrant lock, so every lock needs a matching unlock, best in finally.
     */
    public void lock()
    {
        lock.lock();
    }

    public void unlock()
    {
        lock.unlock();
    }

    /**
     * Live view of the map; iterate only while holding the lock.
     */
    public Set<Map.Entry<TrafficRangeKey, TrafficRange>> entrySet()
    {
        return map.entrySet();
    }

    /**
     * Plain HashMap lookup with no locking of its own.
     */
    public TrafficRange getTarfficRange( TrafficRangeKey key )
    {
        return map.get( key );
    }
}
