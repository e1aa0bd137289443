/*
 * Generic base DAO for beans stored in one table: a subclass supplies getFromRS to turn a row into
 * a bean and updateImpl to write one, and the read methods hand that mapper to the inherited query
 * helpers. The public list, get, getById and delete methods catch SQLException and rethrow it
 * wrapped in BGException, so their callers handle one checked type. update and the protected
 * listImpl variants still declare SQLException.
 */
package ru.seltevo.common.dao;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Result;

/**
 * DAO бинов одной таблицы; ошибки базы отдаёт как BGException.
 */
public abstract class AbstractDao<T>
    extends AbstarctDaoConstant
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
     * Every read method here passes this mapper as a method reference to the inherited helpers, so
     * it alone decides how a row becomes a bean.
     */
    protected abstract T getFromRS( ResultSet rs )
        throws SQLException, BGException;

    protected abstract void updateImpl( T bean )
        throws BGException, SQLException;

    /**
     * Unlike the read methods, this does not wrap SQLException, so callers must handle both
     * exception types.
     */
    public void update( T bean )
        throws BGException, SQLException
    {
        updateImpl( bean );
    }

    protected List<T> getListFromRS( ResultSet rs )
        throws SQLException, BGException
    {
        return readList( rs, this::getFromRS );
    }

    protected List<T> listImpl( Page page, String where, String orderBy, Object... params )
        throws BGException, SQLException
    {
        // Passes null for the selected columns and the join. A null page, as used by the unpaged
        // list, means no paging is requested.
        return selectList( page, null, null, where, orderBy, this::getFromRS, params );
    }

    protected List<T> listImpl( Page page, String what, String join, String where, String orderBy, Object... params )
        throws BGException, SQLException
    {
        return selectList( page, what, join, where, orderBy, this::getFromRS, params );
    }

    public List<T> list()
        throws BGException
    {
        // Two nulls can only match the (where, orderBy, params) overload, because the paged
        // overload needs at least three arguments. The call therefore has no condition, no
        // ordering and an empty params array.
        return list( null, null );
    }

    public List<T> list( String where, String orderBy, Object... params )
        throws BGException
    {
        try
        {
            return listImpl( null, where, orderBy, params );
        }
        catch( SQLException ex )
        {
            throw new BGException( ex );
        }
    }

    protected Result<T> list( Page page, String where, String orderBy, Object... params )
        throws BGException
    {
        try
        {
            // The Result pairs the rows with the same Page object that was handed to listImpl.
            return new Result<>( listImpl( page, where, orderBy, params ), page );
        }
        catch( SQLException ex )
        {
            throw new BGException( ex );
        }
    }

    public T get( String where, Object... params )
        throws BGException
    {
        try
        {
            // params fill the placeholders in where, in order. For example, get("title=?", title)
            // in the directory DAO passes one value.
            return selectFirst( where, this::getFromRS, params );
        }
        catch( SQLException ex )
        {
            throw new BGException( ex );
        }
    }

    protected T getById( int id )
        throws BGException
    {
        try
        {
            return selectById( id, this::getFromRS );
        }
        catch( SQLException ex )
        {
            throw new BGException( ex );
        }
    }

    public int delete( String where, Object... params )
        throws BGException
    {
        try
        {
            return deleteWhere( where, params );
        }
        catch( SQLException ex )
        {
            throw new BGException( ex );
        }
    }

    /** Закрывает запросы, подготовленные этим DAO; соединение остаётся у вызывающего. */
    @Override
    public void close()
        throws BGException
    {
        try
        {
            closeStatements();
        }
        catch( SQLException ex )
        {
            throw new BGException( ex );
        }
    }
}
