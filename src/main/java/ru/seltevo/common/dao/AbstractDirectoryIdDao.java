/*
 * Implements the Directory interface on top of the id-keyed DAO: each directory call is mapped
 * onto an inherited get, list, update or delete. A subclass therefore only supplies row mapping
 * and updating.
 */
package ru.seltevo.common.dao;

import java.sql.Connection;
import java.util.List;

import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.common.model.Id;

/**
 * DAO справочника: элементы с кодом, доступные через Directory.
 */
public abstract class AbstractDirectoryIdDao<T extends Id>
    extends AbstractIdDao<T>
    implements Directory<T>
{
    protected AbstractDirectoryIdDao( Connection con, String tableName )
    {
        super( con, tableName );
    }

    protected AbstractDirectoryIdDao( Connection con, String tableName, int moduleId )
    {
        super( con, tableName, moduleId );
    }

    @Override
    public T getDirectoryItem( int id )
        throws Exception
    {
        // This resolves to get(int) of AbstractIdDao rather than the varargs get(String,
        // Object...), because id is a primitive int.
        return get( id );
    }

    /** Элемент справочника по названию (колонка title). */
    @Override
    public T getDirectoryItem( String title )
        throws Exception
    {
        return get( "title=?", title );
    }

    /** Все элементы справочника. */
    @Override
    public List<T> directoryItems()
        throws Exception
    {
        return list();
    }

    @Override
    public T updateDirectoryItem( T item )
        throws Exception
    {
        update( item );
        // The same instance passed in is returned after updateImpl has written it, so any change
        // updateImpl makes to the bean is visible to the caller.
        return item;
    }

    @Override
    public int deleteDirectoryItem( int id )
        throws Exception
    {
        return delete( id );
    }
}
