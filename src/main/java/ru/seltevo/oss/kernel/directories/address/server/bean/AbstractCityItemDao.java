/*
 * Extends the address DAO for tables with a cityid column, so every read also fetches the city's
 * title. getQuery and listImpl add the same LEFT JOIN to address_city under the alias city, and
 * getFromRS reads cityid and city.title on top of the base columns. The class adds lookups by city
 * and title prefix, a paged search that also records the total row count, and an insert-or-update
 * over the columns cityid, title_prefix, title and title_suffix.
 */
package ru.seltevo.oss.kernel.directories.address.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.function.Function;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGRuntimeException;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;
import ru.seltevo.oss.kernel.directories.address.common.bean.AddressCityItem;

/**
 * DAO элементов справочника, принадлежащих городу (таблицы со столбцом cityid):
 * строки читаются вместе с названием города.
 */
public abstract class AbstractCityItemDao<T extends AddressCityItem>
    extends AbstractAddressDao<T>
{
    /**
     * The ON clause is finished by appending tableName + ".cityid". Being a LEFT JOIN, it keeps
     * rows whose city row is missing, and for those city.title reads as null.
     */
    private static final String CITY_JOIN = "LEFT JOIN address_city AS city ON city.id=";

    protected AbstractCityItemDao( Connection con, String tableName )
    {
        super( con, tableName );
    }

    @Override
    protected T getFromRS( ResultSet rs )
        throws SQLException, BGException
    {
        T result = getBaseFromRS( rs );
        result.setCityId( rs.getInt( tableName + ".cityid" ) );
        // Relies on getCity() returning an object to receive the joined title.
        result.getCity().setTitle( rs.getString( "city.title" ) );
        return result;
    }

    @Override
    protected String getQuery()
    {
        // For address_street this yields "SELECT address_street.*, city.title FROM address_street
        // LEFT JOIN address_city AS city ON city.id=address_street.cityid WHERE address_street.".
        return "SELECT " + tableName + ".*, city.title FROM " + tableName + " " + CITY_JOIN + tableName + ".cityid WHERE " + tableName + ".";
    }

    @Override
    protected List<T> listImpl( Page page, String filter, String orderBy, Object... params )
        throws BGException, SQLException
    {
        return listImpl( page, tableName + ".*, city.title", CITY_JOIN + tableName + ".cityid", filter, orderBy, params );
    }

    public List<T> list( int cityId )
        throws BGException
    {
        return list( tableName + ".cityid=?", tableName + ".title", cityId );
    }

    /**
     * Элементы города по началу названия; cityId &lt;= 0 - любой город, пустое название - любое.
     */
    public List<T> list( int cityId, String title )
        throws BGException
    {
        // Boolean parameters make each condition optional. cityId 0 with a blank title gives (true
        // OR …) AND (true OR …), which matches every row. cityId 5 with title "Len" gives (false
        // OR cityid=5) AND (false OR title LIKE 'Len%').
        return list( "(? OR " + tableName + ".cityid=?) AND (? OR " + tableName + ".title LIKE ?)",
                     tableName + ".title",
                     cityId <= 0, cityId, Utils.isBlankString( title ), title + "%" );
    }

    @Override
    public List<T> directoryItems()
        throws Exception
    {
        // A null filter lists every row, sorted by title.
        return list( null, tableName + ".title" );
    }

    @Override
    public T getDirectoryItem( String title )
        throws Exception
    {
        // Matches the title exactly and returns the first row or null.
        return get( tableName + ".title=?", title );
    }

    /**
     * Постраничный поиск по городу и маске названия (маска передаётся в LIKE как есть).
     */
    protected void searchStreetList( SearchResult<T> searchResult, int cityId, String mask, Function<ResultSet, T> mapper )
    {
        Page page = searchResult.getPage();
        boolean useMask = mask != null && !mask.isEmpty();
        // "WHERE true" lets each optional condition be added with AND. The city condition is added
        // only for cityId > 0, and the LIKE only for a non-empty mask.
        String query = "SELECT SQL_CALC_FOUND_ROWS " + tableName + ".*, city.title FROM " + tableName + " "
                       + CITY_JOIN + tableName + ".cityid WHERE true"
                       + (cityId > 0 ? " AND " + tableName + ".cityid=?" : "")
                       + (useMask ? " AND " + tableName + ".title LIKE ?" : "")
                       + " ORDER BY " + tableName + ".title" + Page.toSqlLimit( page );
        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            // index follows the placeholders actually added, so the bindings line up whichever
            // conditions are present.
            int index = 1;
            if( cityId > 0 )
            {
                ps.setInt( index++, cityId );
            }
            if( useMask )
            {
                ps.setString( index++, mask );
            }
            try( ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                {
                    searchResult.getList().add( mapper.apply( rs ) );
                }
            }
            // The total count is read on the same connection after the SELECT, so it has to follow
            // executeQuery. SQLException is rethrown unchecked, which is why the method declares
            // no checked exception.
            Page.setRecordCount( page, ServerUtils.foundRows( con ) );
        }
        catch( SQLException ex )
        {
            throw new BGRuntimeException( ex );
        }
    }

    /**
     * Запись с явным id, которой ещё нет в таблице (загрузка справочника), вставляется с этим id.
     */
    @Override
    protected void updateImpl( T item )
        throws BGException, SQLException
    {
        // It updates only when the id is positive and the row exists. A positive id with no row is
        // inserted under that id, and an id of 0 or less is written as 0. Both statements take the
        // same five parameters with id last, so one binding block serves both.
        boolean update = item.getId() > 0 && get( item.getId() ) != null;
        String query = update
            ? "UPDATE " + tableName + " SET cityid=?, title_prefix=?, title=?, title_suffix=? WHERE id=?"
            : "INSERT INTO " + tableName + " (cityid, title_prefix, title, title_suffix, id) VALUES (?, ?, ?, ?, ?)";
        try( PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS ) )
        {
            int index = 1;
            ps.setInt( index++, item.getCityId() );
            ps.setString( index++, Utils.maskNull( item.getTitlePrefix() ) );
            ps.setString( index++, item.getTitle() );
            ps.setString( index++, Utils.maskNull( item.getTitleSuffix() ) );
            ps.setInt( index++, Math.max( item.getId(), 0 ) );
            ps.executeUpdate();
            if( !update )
            {
                // After an insert the bean takes the id reported by lastInsertId, so the caller
                // sees the stored key.
                item.setId( ServerUtils.lastInsertId( ps ) );
            }
        }
    }
}
