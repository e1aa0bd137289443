/*
 * Passes every read straight to the wrapped directory service without caching. On update or delete
 * it bumps the module's shared version counter and publishes a modification event. The counter
 * comes from ServerDirectoryInfo.getVersion and is the same AtomicLong that caches returned by
 * getCache for that module are built with.
 */
package ru.seltevo.bgbilling.kernel.directory.api.server;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItemModifiedEvent;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.common.model.Id;

/**
 *
 * DirectoryProvider обёртка над DAO объектом, позволяет рассылку уведомления об изменении кэша
 *
 */
class ServerDirectoryView<K extends Id> implements Directory<K>
{

    private final ServerDirectoryInfo<K> info;
    private final int moduleId;
    private final ServerContext context;
    private final Directory<K> service;
    private final AtomicLong version;

    public ServerDirectoryView(final ServerContext context, ServerDirectoryInfo<K> info, int moduleId, Directory<K> service) throws BGException
    {
        this.info = info;
        this.moduleId = moduleId;
        this.context = context;
        this.service = service;
        this.version = info.getVersion(moduleId);
    }

    private void fireModified(K oldValue, K newValue) throws BGException
    {
        // The version rises before the event is built, so it changes even for directories that
        // declare no event.
        version.incrementAndGet();
        DirectoryItemModifiedEvent<?> modifiedEvent = info.newModifiedEvent(moduleId, context.getUserId(), oldValue, newValue);
        if (modifiedEvent != null) {
            context.publishAfterCommit(modifiedEvent);
        }
    }

    @Override
    public K getDirectoryItem(int id) throws Exception
    {
        return service.getDirectoryItem(id);
    }

    @Override
    public K getDirectoryItem(String title) throws Exception
    {
        return service.getDirectoryItem( title);
    }

    @Override
    public List<K> directoryItems() throws Exception
    {
        return service.directoryItems();
    }

    @Override
    public K updateDirectoryItem(K k) throws Exception
    {
        // The old item is read before the write so the event gets the prior state; the value of
        // service.updateDirectoryItem is ignored and the argument itself is returned.
        final K oldValue = service.getDirectoryItem(k.getId());
        service.updateDirectoryItem(k);
        fireModified(oldValue, k);
        return k;
    }

    @Override
    public int deleteDirectoryItem(int id) throws Exception
    {
        final K oldValue = service.getDirectoryItem(id);
        final int result = service.deleteDirectoryItem(id);
        // A delete reports null as the new item, and the count from the service is returned
        // unchanged.
        fireModified(oldValue, null);
        return result;
    }
}
