/*
 * Caches the items of one directory, keyed by a shared AtomicLong version counter. Reading by id
 * and listing first compare the counter with the version the cache was filled at, and drop both
 * caches when they differ. list fills the full map once from directoryItems. get by id uses that
 * map when it is loaded, and otherwise fetches single items and remembers them. update and delete
 * write through the service, increment the counter and reset the cache. Every public method is
 * synchronized on the instance.
 */
package ru.seltevo.bgbilling.kernel.directory.api.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.common.model.Id;

/**
 * Кэш элементов справочника. Кэш сбрасывается, когда счётчик версии отличается от версии, с которой он был заполнен.
 */
public class CachedDirectory<K extends Id>
{
    /**
     * If several caches share this counter, a change made through one invalidates the others on
     * their next read.
     */
    private final AtomicLong version;
    private long loadedVersion;
    private Map<Integer, K> items;
    /**
     * Holds items fetched one at a time by id, and is used only while the full map is not loaded.
     * Null results are stored too, so a missing id is not fetched again.
     */
    private final Map<Integer, K> single = new LinkedHashMap<>();

    public CachedDirectory( AtomicLong version )
    {
        this.version = version;
        this.loadedVersion = version.get();
    }

    /**
     * check is not synchronized itself. It is only reached from synchronized methods, directly or
     * through load.
     */
    private void check()
    {
        final long current = version.get();
        if( current != loadedVersion )
        {
            loadedVersion = current;
            items = null;
            single.clear();
        }
    }

    private Map<Integer, K> load( Directory<K> service )
        throws Exception
    {
        check();
        if( items == null )
        {
            Map<Integer, K> map = new LinkedHashMap<>();
            for( K item : service.directoryItems() )
            {
                map.put( item.getId(), item );
            }
            items = map;
        }
        return items;
    }

    public synchronized K get( Directory<K> service, int id )
        throws Exception
    {
        check();
        if( items != null )
        {
            return items.get( id );
        }
        // containsKey is used rather than a null test, so a cached null counts as a hit.
        if( single.containsKey( id ) )
        {
            return single.get( id );
        }
        K item = service.getDirectoryItem( id );
        single.put( id, item );
        return item;
    }

    public synchronized K get( Directory<K> service, String title )
        throws Exception
    {
        // Lookup by title bypasses both caches and calls the service every time.
        return service.getDirectoryItem( title );
    }

    public synchronized List<K> list( Directory<K> service )
        throws Exception
    {
        // Returns a copied snapshot, so a later reload does not change a list already handed out.
        return Collections.unmodifiableList( new ArrayList<>( load( service ).values() ) );
    }

    public synchronized void update( Directory<K> service, K k )
        throws Exception
    {
        service.updateDirectoryItem( k );
        // Incrementing before check makes the versions differ, so this instance drops its own
        // cache as well. The increment happens only if the service call did not throw.
        version.incrementAndGet();
        check();
    }

    public synchronized int delete( Directory<K> service, int id )
        throws Exception
    {
        int result = service.deleteDirectoryItem( id );
        version.incrementAndGet();
        check();
        return result;
    }
}
