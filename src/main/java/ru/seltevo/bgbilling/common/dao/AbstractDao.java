/*
 * Generic DAO for beans of one table. A subclass supplies getFromRS, which maps one row to T, and
 * updateImpl. The public list, get and delete methods pass their SQL fragments and params to
 * helpers inherited through AbstractDaoConstant, with this::getFromRS as the row mapper. Because
 * of AutoCloseable, the DAO fits try-with-resources; the connection comes from the constructor and
 * is never closed here.
 */
package ru.seltevo.bgbilling.common.dao;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Result;

/**
 * DAO бинов одной таблицы; ошибки базы отдаёт как SQLException. Выборки - общие с
 * ru.seltevo.common.dao.AbstractDao (в AbstarctDaoConstant).
 */
public abstract class AbstractDao<T>
    extends AbstractDaoConstant
    implements AutoCloseable
{
    protected AbstractDao( Connection con, String tableName )
    {
        super( con, tableName );
    }

    protected AbstractDao( Connection con, String tableName, int moduleId )
    {
        super( con, tableName, moduleId );
    }

    /**
     * Narrows the map-returning row mapper of AbstractDaoConstant to T through a covariant return.
     * Every list and get method below then maps rows straight into beans.
     */
    @Override
    protected abstract T getFromRS( ResultSet rs )
        throws SQLException;

    protected abstract void updateImpl( T bean )
        throws SQLException;

    /**
     * Public entry point that only delegates. A subclass overrides updateImpl with the actual
     * statement, and callers keep using update.
     */
    public void update( T bean )
        throws SQLException
    {
        updateImpl( bean );
    }

    protected List<T> getListFromRS( ResultSet rs )
        throws SQLException
    {
        return readList( rs, this::getFromRS );
    }

    protected List<T> listImpl( Page page, String where, String orderBy, Object... params )
        throws SQLException
    {
        return selectList( page, null, null, where, orderBy, this::getFromRS, params );
    }

    protected List<T> listImpl( Page page, String what, String join, String where, String orderBy, Object... params )
        throws SQLException
    {
        return selectList( page, what, join, where, orderBy, this::getFromRS, params );
    }

    public List<T> list()
        throws SQLException
    {
        // With two nulls this resolves to list(String, String, Object...) with an empty params
        // array. The protected list(Page, ...) overload needs at least three arguments.
        return list( null, null );
    }

    public List<T> list( String where, String orderBy, Object... params )
        throws SQLException
    {
        return listImpl( null, where, orderBy, params );
    }

    /**
     * The page that limited the query is stored in the Result next to the rows, so the caller gets
     * both back together.
     */
    protected Result<T> list( Page page, String where, String orderBy, Object... params )
        throws SQLException
    {
        return new Result<>( listImpl( page, where, orderBy, params ), page );
    }

    public T get( String where, Object... params )
        throws SQLException
    {
        // Returns whatever selectFirst yields for the where clause, mapped through getFromRS.
        return selectFirst( where, this::getFromRS, params );
    }

    protected T getById( int id )
        throws SQLException
    {
        return selectById( id, this::getFromRS );
    }

    public int delete( String where, Object... params )
        throws SQLException
    {
        return deleteWhere( where, params );
    }

    /** Закрывает запросы, подготовленные этим DAO; соединение остаётся у вызывающего. */
    @Override
    public void close()
        throws SQLException
    {
        // Only the statements this DAO prepared are closed.
        closeStatements();
    }
}
