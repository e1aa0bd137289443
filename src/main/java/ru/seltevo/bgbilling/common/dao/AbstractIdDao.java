/*
 * Adds lookup and delete by id on top of AbstractDao for beans that extend Id. The public get and
 * delete go through the protected getImpl and deleteImpl. A subclass can override these hooks, for
 * example to add checks, while callers keep the same entry points.
 */
package ru.seltevo.bgbilling.common.dao;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Optional;

import ru.seltevo.common.model.Id;

/**
 * DAO бинов с кодом (колонка id); ошибки базы отдаёт как SQLException.
 */
public abstract class AbstractIdDao<T extends Id>
    extends AbstractDao<T>
{
    protected AbstractIdDao( Connection con, String tableName )
    {
        super( con, tableName );
    }

    protected AbstractIdDao( Connection con, String tableName, int moduleId )
    {
        super( con, tableName, moduleId );
    }

    public T get( int id )
        throws SQLException
    {
        return getImpl( id );
    }

    protected T getImpl( int id )
        throws SQLException
    {
        return getById( id );
    }

    public Optional<T> opt( int id )
        throws SQLException
    {
        // The Optional is empty exactly when get returns null, so it follows any getImpl override.
        return Optional.ofNullable( get( id ) );
    }

    /** Удаляет запись по коду; возвращает число удалённых строк. */
    public int delete( int id )
        throws SQLException
    {
        return deleteImpl( id );
    }

    protected int deleteImpl( int id )
        throws SQLException
    {
        return deleteById( id );
    }
}
