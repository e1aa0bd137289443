/*
 * Generic access to a directory of items of type K: lookup by id or by title, a full listing,
 * update and delete. Every method may throw any exception.
 */
package ru.seltevo.bgbilling.kernel.directory.api.common.bean;

import java.util.List;

import ru.seltevo.common.model.Id;

/**
 * Справочник элементов типа K.
 */
public interface Directory<K extends Id>
{
    public K getDirectoryItem( int id )
        throws Exception;

    public K getDirectoryItem( String title )
        throws Exception;

    public List<K> directoryItems()
        throws Exception;

    public K updateDirectoryItem( K k )
        throws Exception;

    public int deleteDirectoryItem( int id )
        throws Exception;
}
