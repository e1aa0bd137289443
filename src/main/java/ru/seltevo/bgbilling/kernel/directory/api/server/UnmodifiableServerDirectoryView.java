/*
 * Read-only view over a directory: reads pass through the cached view, while update and delete
 * throw UnsupportedOperationException.
 */
package ru.seltevo.bgbilling.kernel.directory.api.server;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.common.model.Id;

public class UnmodifiableServerDirectoryView<K extends Id> extends CachedServerDirectoryView<K>
{

    public UnmodifiableServerDirectoryView(ServerDirectoryInfo<K> info, int moduleId, Directory<K> service, boolean cached)
        throws BGException
    {
        // The null context is never read, since only fireModified uses it and both writes that
        // call it are overridden.
        super(null, info, moduleId, service, cached);
    }

    @Override
    public K updateDirectoryItem(K k) throws Exception
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public int deleteDirectoryItem(int id) throws Exception
    {
        throw new UnsupportedOperationException();
    }
}
