/*
 * Wraps a directory service so that reads and writes go through a CachedDirectory, with the
 * service passed along on each call, and publishes a modification event after each update or
 * delete. The constructor picks the cache: either the per-module one shared through
 * ServerDirectoryInfo, or a private one. Writes first read the old item, then change it, then
 * report the old and new values to fireModified.
 */
package ru.seltevo.bgbilling.kernel.directory.api.server;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.directory.api.common.CachedDirectory;
import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItemModifiedEvent;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.common.model.Id;

/**
 *
 * DirectoryProvider обёртка над DAO объектом, позволяет рассылку уведомления об изменении кэша
 *
 */
class CachedServerDirectoryView<K extends Id> implements Directory<K>
{
    
    private final ServerDirectoryInfo<K> info;
    private final int moduleId;
    private final ServerContext context;
    private final Directory<K> service;
    private final CachedDirectory<K> cache;

    public CachedServerDirectoryView(final ServerContext context, ServerDirectoryInfo<K> info, int moduleId, Directory<K> service, boolean cached) throws BGException
    {
        this.info = info;
        this.moduleId = moduleId;
        this.context = context;
        this.service = service;
        if (cached) {
            this.cache = info.getCache(moduleId);
        } else {
            // A fresh AtomicLong ties this cache to no module version, so
            // ServerDirectoryInfo.clearCache never reaches it.
            this.cache = new CachedDirectory<K>(new AtomicLong());
        }
    }

    private void fireModified(K oldValue, K newValue) throws BGException
    {
        // Null comes back when the directory class declares no event, and then nothing is
        // published; otherwise publishing waits for the context's commit.
        DirectoryItemModifiedEvent<?> modifiedEvent = info.newModifiedEvent(moduleId, context.getUserId(), oldValue, newValue);
        if (modifiedEvent != null) {
            context.publishAfterCommit(modifiedEvent);
        }
    }

    @Override
    public K getDirectoryItem(int id) throws Exception
    {
        return cache.get(service, id);
    }

    @Override
    public K getDirectoryItem(String title) throws Exception
    {
        return cache.get(service, title);
    }

    @Override
    public List<K> directoryItems() throws Exception
    {
        return cache.list(service);
    }

    @Override
    public K updateDirectoryItem(K k) throws Exception
    {
        final K oldValue = cache.get(service, k.getId());
        cache.update(service, k);
        fireModified(oldValue, k);
        return k;
    }

    @Override
    public int deleteDirectoryItem(int id) throws Exception
    {
        // The old item is read before deletion so the event carries it, with null as the new
        // value.
        final K oldValue = cache.get(service, id);
        final int result = cache.delete(service, id);
        fireModified(oldValue, null);
        return result;
    }
}
