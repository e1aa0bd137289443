/*
 * Gives address DAOs shared JDBC access to one table whose name is fixed at construction. Rows are
 * read by id or by a caller's SQL filter and turned into beans through newBean, getBaseFromRS and
 * the overridable getFromRS. Rows can also be deleted by id or all at once, and rows pointing at a
 * parent can be counted. Saving is left to each subclass's updateImpl, and the Directory methods
 * at the end forward to get, update and delete. Most methods wrap SQLException in BGException, but
 * update and listImpl let it through, and the connection is never closed here.
 */
package ru.seltevo.oss.kernel.directories.address.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.common.model.Id;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Page;
import ru.seltevo.oss.kernel.directories.address.common.bean.AddressPrefixSuffix;

/**
 * Общий DAO таблиц адресного справочника (address_*): чтение, запись и удаление по id,
 * выборки с фильтром. Соединение принадлежит вызывающему.
 */
public abstract class AbstractAddressDao<T extends Id>
    implements Directory<T>, AutoCloseable
{
    /**
     * Every statement runs on this one connection; the DAO does not close it.
     */
    protected final Connection con;
    /**
     * Used both as the table name in SQL and as the prefix of each column label read back, such as
     * tableName + ".id".
     */
    protected final String tableName;

    protected AbstractAddressDao( Connection con, String tableName )
    {
        this.con = con;
        this.tableName = tableName;
    }

    /**
     * Factory for the empty bean that getBaseFromRS fills in; each subclass returns its own
     * concrete type.
     */
    protected abstract T newBean();

    /**
     * Insert or update is left to the subclass; update() only forwards to it.
     */
    protected abstract void updateImpl( T bean )
        throws BGException, SQLException;

    /**
     * Заполняет id и название (и префикс с суффиксом, если они есть у бина) из столбцов этой таблицы.
     */
    @SuppressWarnings("unchecked")
    protected <B extends T> B getBaseFromRS( ResultSet rs )
        throws SQLException
    {
        T bean = newBean();
        bean.setId( rs.getInt( tableName + ".id" ) );
        // Title and prefix/suffix columns are read only when the bean implements the matching
        // type, so a table without those columns works as long as its bean doesn't implement them.
        if( bean instanceof IdTitle idTitle )
        {
            idTitle.setTitle( rs.getString( tableName + ".title" ) );
        }
        if( bean instanceof AddressPrefixSuffix prefixSuffix )
        {
            prefixSuffix.setTitlePrefix( rs.getString( tableName + ".title_prefix" ) );
            prefixSuffix.setTitleSuffix( rs.getString( tableName + ".title_suffix" ) );
        }
        // The unchecked cast lets a subclass receive its own subtype without casting; the caller's
        // choice of B is not checked at runtime.
        return (B)bean;
    }

    /**
     * get(int) and listImpl both map each row through this hook, so a subclass that needs extra
     * columns overrides it and starts from getBaseFromRS.
     */
    protected T getFromRS( ResultSet rs )
        throws SQLException, BGException
    {
        return getBaseFromRS( rs );
    }

    /**
     * Начало запроса одной записи: к нему дописывается имя столбца с условием.
     */
    protected String getQuery()
    {
        // For table address_street this gives "SELECT * FROM address_street WHERE
        // address_street.", and getQueryById then appends "id=?".
        return "SELECT * FROM " + tableName + " WHERE " + tableName + ".";
    }

    protected String getQueryById()
    {
        return getQuery() + "id=?";
    }

    public T get( int id )
        throws BGException
    {
        try( PreparedStatement ps = con.prepareStatement( getQueryById() ) )
        {
            ps.setInt( 1, id );
            try( ResultSet rs = ps.executeQuery() )
            {
                // Only the first row is mapped; a missing id returns null instead of throwing.
                return rs.next() ? getFromRS( rs ) : null;
            }
        }
        catch( SQLException ex )
        {
            throw new BGException( ex );
        }
    }

    /**
     * Первая запись, подходящая под условие, или null.
     */
    public T get( String filter, Object... params )
        throws BGException
    {
        // No order is passed, so "first" means whatever order the database returns.
        List<T> list = list( filter, null, params );
        return list.isEmpty() ? null : list.get( 0 );
    }

    public List<T> list( String filter, String orderBy, Object... params )
        throws BGException
    {
        try
        {
            return listImpl( null, filter, orderBy, params );
        }
        catch( SQLException ex )
        {
            throw new BGException( ex );
        }
    }

    protected List<T> listImpl( Page page, String filter, String orderBy, Object... params )
        throws BGException, SQLException
    {
        // Defaults to all columns with no join; subclasses override this overload to add joins,
        // and list() and get(filter) go through it.
        return listImpl( page, "*", null, filter, orderBy, params );
    }

    protected List<T> listImpl( Page page, String what, String join, String filter, String orderBy, Object... params )
        throws BGException, SQLException
    {
        // Filter and orderBy go into the SQL as raw text, and an empty string is treated like
        // null. Example: what "*", no join, filter "cityid=?", orderBy "title" gives "SELECT *
        // FROM t WHERE cityid=? ORDER BY title" plus the page limit.
        StringBuilder query = new StringBuilder( "SELECT " ).append( what ).append( " FROM " ).append( tableName );
        if( join != null )
        {
            query.append( ' ' ).append( join );
        }
        if( filter != null && !filter.isEmpty() )
        {
            query.append( " WHERE " ).append( filter );
        }
        if( orderBy != null && !orderBy.isEmpty() )
        {
            query.append( " ORDER BY " ).append( orderBy );
        }
        query.append( Page.toSqlLimit( page ) );

        List<T> result = new ArrayList<>();
        try( PreparedStatement ps = con.prepareStatement( query.toString() ) )
        {
            // Parameters are bound in order from index 1, so their count and order must match the
            // '?' marks in join and filter.
            for( int i = 0; i < params.length; i++ )
            {
                ps.setObject( i + 1, params[i] );
            }
            try( ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                {
                    result.add( getFromRS( rs ) );
                }
            }
        }
        return result;
    }

    public void update( T bean )
        throws BGException, SQLException
    {
        updateImpl( bean );
    }

    public int delete( int id )
        throws BGException
    {
        // Returns the number of rows removed, which is 0 when the id is not there.
        try( PreparedStatement ps = con.prepareStatement( "DELETE FROM " + tableName + " WHERE id=?" ) )
        {
            ps.setInt( 1, id );
            return ps.executeUpdate();
        }
        catch( SQLException ex )
        {
            throw new BGException( ex );
        }
    }

    /**
     * Очищает всю таблицу справочника.
     */
    public void deleteRows()
        throws BGException
    {
        try( PreparedStatement ps = con.prepareStatement( "DELETE FROM " + tableName ) )
        {
            ps.executeUpdate();
        }
        catch( SQLException ex )
        {
            throw new BGException( ex );
        }
    }

    /**
     * Число записей таблицы, ссылающихся через столбец column на родителя id.
     */
    protected int getEntityCount( int id, String column )
        throws BGException
    {
        // The column name is spliced into the SQL and only the id is bound; the fallback of 0
        // applies only if the count returns no row.
        try( PreparedStatement ps = con.prepareStatement( "SELECT COUNT(*) FROM " + tableName + " WHERE " + column + "=?" ) )
        {
            ps.setInt( 1, id );
            try( ResultSet rs = ps.executeQuery() )
            {
                return rs.next() ? rs.getInt( 1 ) : 0;
            }
        }
        catch( SQLException ex )
        {
            throw new BGException( ex );
        }
    }

    protected void logError( Exception ex )
    {
        BGLogger.error( ex );
    }

    /**
     * Directory adapters that forward to get, update and delete; updateDirectoryItem returns the
     * same bean, which updateImpl may have changed, for example by giving it a new id.
     */
    @Override
    public T getDirectoryItem( int id )
        throws Exception
    {
        return get( id );
    }

    @Override
    public T updateDirectoryItem( T item )
        throws Exception
    {
        update( item );
        return item;
    }

    @Override
    public int deleteDirectoryItem( int id )
        throws Exception
    {
        return delete( id );
    }

    /**
     * Соединение не закрывается: им владеет вызывающий.
     */
    @Override
    public void close()
    {
    }
}
