/*
 * Stores range maps, which are just an id and a title, in a per-module table, and stores their
 * items in a second table whose name ends in the module id. Each item holds a string range,
 * optional validity dates, a title and a comment. Items are read by listItems, written by
 * updateItem through updateItemImpl, and removed by deleteItem. importMap parses tab-separated
 * text into items and writes them through the same updateItemImpl, and exportMap writes them back
 * out as tab-separated text. Every write marks "zone_map_" plus the module id as modified. The two
 * cached statement fields are shared state: updateItemImpl prepares them lazily, and updateItem
 * closes them after each single write.
 */
package ru.seltevo.bgbilling.kernel.base.phone.server.bean;

import seltevo.billing.server.tariff.voice.bean.TableManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.phone.common.bean.RangeMap;
import ru.seltevo.bgbilling.kernel.base.phone.common.bean.RangeMapItem;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.dao.AbstractDirectoryIdDao;

public class RangeMapDao
    extends AbstractDirectoryIdDao<RangeMap>
{
    private final String itemTableName;

    public RangeMapDao( Connection con, int moduleId )
    {
        // The map table name has no module suffix, but the item table name does; with prefix "p_"
        // and module 5 they are "p_range_map" and "p_range_map_item_5".
        super( con, TableManager.getPrefix( con, moduleId ) + "range_map", moduleId );

        String prefix = TableManager.getPrefix( con, moduleId );

        itemTableName = prefix + "range_map_item_" + moduleId;
    }

    @Override
    protected RangeMap getFromRS( ResultSet rs )
        throws SQLException
    {
        // Only the id and title columns are mapped; items are loaded separately by listItems.
        return new RangeMap().setId( rs.getInt( "id" ) ).setTitle( rs.getString( "title" ) );
    }

    @Override
    protected void updateImpl( RangeMap b ) throws BGException, SQLException
    {
        // An id of zero or below means a new map: the row is inserted and the generated key is
        // written back into the bean, so the caller sees the new id.
        if( b.getId() <= 0 )
        {
            String query = "INSERT INTO " + tableName + " (title) VALUES (?)";
            try( PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS ) )
            {
                ps.setString( 1, b.getTitle() );
                ps.executeUpdate();
                b.setId( ServerUtils.lastInsertId( ps ) );
            }
        }
        else
        {
            String query = "UPDATE " + tableName + " SET title=? WHERE id=?";
            try( PreparedStatement ps = con.prepareStatement( query ) )
            {
                ps.setString( 1, b.getTitle() );
                ps.setInt( 2, b.getId() );
                ps.executeUpdate();
            }
        }
        // This runs after either branch, so inserts and title edits both bump the modification
        // time.
        ServerUtils.changeLastModificationTime( con, "zone_map_" + moduleId );
    }

    public List<RangeMap> list( String orderBy )
        throws BGException
    {
        // Null falls back to ordering by title; the value is passed to the base list with no
        // filter and no parameters.
        if( orderBy == null )
            orderBy = "title";

        return list( null, orderBy, new Object[0] );
    }

    public List<RangeMap> directoryItems()
        throws Exception
    {
        // The cast picks the one-argument list overload, so directory items come back ordered by
        // title.
        return list( (String) null );
    }

    @Override
    public RangeMap getDirectoryItem( String title )
        throws Exception
    {
        // Matches on the exact title through the base get, with the title bound as a parameter.
        return get( "title=?", new Object[] { title } );
    }

    /**
     * With a null date every item of the map is returned; otherwise only items valid on that date
     * are returned, and a null dateFrom or dateTo counts as an open end. Results are sorted by
     * rangeFrom.
     */
    public List<RangeMapItem> listItems( int rangeMapId, Date date )
        throws BGException
    {
        ArrayList<RangeMapItem> result = new ArrayList<RangeMapItem>();

        // Формируем запрос
        String query = "SELECT item.id, item.rangeFrom, item.rangeTo, item.dateFrom, item.dateTo, item.title, item.comment " +
                       "FROM " + itemTableName + " as item " +
                       "WHERE item.mapId=?";

        if( date != null )
            query += " AND (item.dateFrom IS NULL OR item.dateFrom<=?) AND (item.dateTo IS NULL OR item.dateTo>=?)";

        query += " ORDER BY item.rangeFrom";

        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            ps.setInt( 1, rangeMapId );

            // Parameters 2 and 3 are bound only when the date clause was appended, so the
            // placeholder count always matches.
            if( date != null )
            {
                ps.setDate( 2, TimeUtils.convertDateToSqlDate( date ) );
                ps.setDate( 3, TimeUtils.convertDateToSqlDate( date ) );
            }

            try( ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                {
                    RangeMapItem item = new RangeMapItem()
                        .setId( rs.getInt( 1 ) )
                        .setRangeFrom( rs.getString( 2 ) )
                        .setRangeTo( rs.getString( 3 ) )
                        .setDateFrom( TimeUtils.convertSqlDateToDate( rs.getDate( 4 ) ) )
                        .setDateTo( TimeUtils.convertSqlDateToDate( rs.getDate( 5 ) ) )
                        .setTitle( rs.getString( 6 ) );
                    item.setComment( rs.getString( 7 ) );
                    result.add( item );
                }
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }

        // Drops the list's spare capacity before it is returned.
        result.trimToSize();
        return result;
    }

    /**
     * Writes one item, then closes and clears both cached statements so the next call prepares
     * them again.
     */
    public void updateItem( int rangeMapId, RangeMapItem item ) throws BGException, SQLException
    {
        updateItemImpl( rangeMapId, item );
        if( updateItemPS != null )
        {
            updateItemPS.close();
            updateItemPS = null;
        }
        if( insertItemPS != null )
        {
            insertItemPS.close();
            insertItemPS = null;
        }
        ServerUtils.changeLastModificationTime( con, "zone_map_" + moduleId );
    }

    /**
     * Cached statements are prepared on first use by updateItemImpl and reused while non-null;
     * whoever calls updateItemImpl decides when to close them.
     */
    private PreparedStatement insertItemPS = null;
    private PreparedStatement updateItemPS = null;

    /**
     * An id above zero updates the row only when both mapId and id match, so an id from another
     * map changes nothing. Otherwise the item is inserted and its generated key is stored back on
     * the item.
     */
    private void updateItemImpl( int rangeMapId, RangeMapItem item ) throws SQLException
    {
        if( item.getId() > 0 )
        {
            if( updateItemPS == null )
            {
                String query =
                    "UPDATE " + itemTableName + " " +
                    "SET rangeFrom=?, rangeTo=?, dateFrom=?, dateTo=?, title=?, comment=? " +
                    "WHERE mapId=? AND id=?";
                updateItemPS = con.prepareStatement( query );
            }

            updateItemPS.setString( 1, item.getRangeFrom() );
            updateItemPS.setString( 2, item.getRangeTo() );
            updateItemPS.setDate( 3, TimeUtils.convertDateToSqlDate( item.getDateFrom() ) );
            updateItemPS.setDate( 4, TimeUtils.convertDateToSqlDate( item.getDateTo() ) );
            updateItemPS.setString( 5, item.getTitle() );
            updateItemPS.setString( 6, item.getComment() );
            updateItemPS.setInt( 7, rangeMapId );
            updateItemPS.setInt( 8, item.getId() );
            updateItemPS.executeUpdate();
        }
        else
        {
            if( insertItemPS == null )
            {
                String query =
                    "INSERT INTO " + itemTableName + " " +
                    "(mapId, rangeFrom, rangeTo, dateFrom, dateTo, title, comment) " +
                    "VALUES (?,?,?,?,?,?,?)";
                // RETURN_GENERATED_KEYS is needed so lastInsertId can read the new item's key from
                // this statement.
                insertItemPS = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS );
            }

            insertItemPS.setInt( 1, rangeMapId );
            insertItemPS.setString( 2, item.getRangeFrom() );
            insertItemPS.setString( 3, item.getRangeTo() );
            insertItemPS.setDate( 4, TimeUtils.convertDateToSqlDate( item.getDateFrom() ) );
            insertItemPS.setDate( 5, TimeUtils.convertDateToSqlDate( item.getDateTo() ) );
            insertItemPS.setString( 6, item.getTitle() );
            insertItemPS.setString( 7, item.getComment() );
            insertItemPS.executeUpdate();
            item.setId( ServerUtils.lastInsertId( insertItemPS ) );
        }
        // Runs once per item, so an import bumps the modification time once for each line.
        ServerUtils.changeLastModificationTime( con, "zone_map_" + moduleId );
    }

    public void deleteItem( int rangeMapId, int id )
        throws BGException
    {
        // The mapId condition limits the delete to the given map even if the id exists elsewhere.
        String query = "DELETE FROM " + itemTableName + " WHERE mapId=? AND id=?";
        try
            (PreparedStatement ps = con.prepareStatement( query ) )
        {
            ps.setInt( 1, rangeMapId );
            ps.setInt( 2, id );
            ps.executeUpdate();
            ServerUtils.changeLastModificationTime( con, "zone_map_" + moduleId );
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    /**
     * Each line is tab-separated. With four or more columns they are range, title, dateFrom,
     * dateTo and optional comment; with fewer they are range, then optional dateFrom and dateTo,
     * and no title. For example, the single-column line "5550" gives both ends "5550", comment
     * "5550", a null title and null dates.
     */
    public void importMap( int rangeMapId, String data, String prfx, boolean update )
        throws BGException
    {
        // A blank prefix is treated as no prefix.
        if( Utils.isBlankString( prfx ) )
            // без префикса
            prfx = null;

        List<RangeMapItem> result = new ArrayList<RangeMapItem>();

        String[] strings = data.split( "\n" );
        for( String string : strings )
        {
            // The limit of -1 keeps trailing empty fields, so "a\tb\t\t" gives four columns and
            // the column positions stay fixed.
            String[] params = string.split( "[\\t]", -1 );
            if( params.length > 0 )
            {
                String rangeFrom;
                String rangeTo;

                String comment = null;

                if( params.length > 4 )
                    comment = params[4];

                // With no fifth column, or a blank one, the comment falls back to the raw range
                // text, before any prefix is added.
                if( Utils.isBlankString( comment ) )
                    comment = params[0];

                Date dateFrom;
                Date dateTo;

                String title;

                // Dates use the dd.MM.yyyy pattern; a blank title column becomes null.
                if( params.length > 3 )
                {
                    dateFrom = TimeUtils.parseDate( params[2].trim(), "dd.MM.yyyy" );
                    dateTo = TimeUtils.parseDate( params[3].trim(), "dd.MM.yyyy" );

                    title = params[1];

                    if( Utils.isBlankString( title ) )
                        title = null;
                }
                else
                {
                    if( params.length > 1 )
                        dateFrom = TimeUtils.parseDate( params[1].trim(), "dd.MM.yyyy" );
                    else
                        dateFrom = null;

                    if( params.length > 2 )
                        dateTo = TimeUtils.parseDate( params[2].trim(), "dd.MM.yyyy" );
                    else
                        dateTo = null;

                    title = null;
                }

                // Ищем '-'
                int index = params[0].indexOf( '-' );
                // Only the first '-' splits the range: "100-199" gives "100" and "199". Without a
                // '-' both ends are the whole field.
                if( index >= 0 )
                {
                    rangeFrom = params[0].substring( 0, index );
                    rangeTo = params[0].substring( index + 1, params[0].length() );
                }
                else
                {
                    rangeFrom = params[0];
                    rangeTo = params[0];
                }

                RangeMapItem item = new RangeMapItem();

                // With prefix "7", "100-199" becomes "7100" to "7199"; the prefix is added to both
                // ends.
                if( prfx == null )
                {
                    item.setRangeFrom( rangeFrom );
                    item.setRangeTo( rangeTo );
                }
                else
                {
                    item.setRangeFrom( prfx + rangeFrom );
                    item.setRangeTo( prfx + rangeTo );
                }

                item.setDateFrom( dateFrom );
                item.setDateTo( dateTo );

                item.setTitle( title );

                item.setComment( comment );

                result.add( item );
            }
        }

        // Чистим таблицу
        if( !update )
        {
            // Every line is parsed before this point. When update is false, all of the map's
            // existing items are deleted first, so the import replaces them; when it is true,
            // parsed items are written alongside the existing ones.
            String query = "DELETE FROM " + itemTableName + " WHERE mapId=?";
            try
                (PreparedStatement ps = con.prepareStatement( query ) )
            {
                ps.setInt( 1, rangeMapId );

                ps.executeUpdate();
            }
            catch( SQLException ex )
            {
                throw new BGException( ex );
            }
        }

        // Заносим данные
        for( RangeMapItem item : result )
        {
            try
            {
                // Each item goes through updateItemImpl, which reuses the cached statements for
                // every item in the loop.
                updateItemImpl( rangeMapId, item );
            }
            catch( SQLException ex )
            {
                // A failure stops the loop at that item; items before it have already been
                // executed.
                throw new BGException( ex );
            }
        }
        try
        {
            ServerUtils.changeLastModificationTime( con, "zone_map_" + moduleId );
        }
        catch( SQLException ex )
        {
            throw new BGException( ex );
        }
    }

    public String exportMap( int rangeMapId )
        throws BGException
    {
        // A null date exports every item of the map, sorted by rangeFrom.
        List<RangeMapItem> list = listItems( rangeMapId, null );
        StringBuilder result = new StringBuilder( 100 );
        exportMap( list, result );
        return result.toString();
    }

    private void exportMap( final List<RangeMapItem> children, final StringBuilder sb )
    {
        // A null list appends nothing.
        if( children != null )
            for( RangeMapItem child : children )
            {
                // Each line is "from-to, title, dateFrom, dateTo, comment", tab-separated, in the
                // same column order as the five-column import layout. A null title or comment goes
                // through maskNull.
                sb.append( child.getRangeFrom() ).append( '-' ).append( child.getRangeTo() ).append( "\t" )
                    .append( Utils.maskNull( child.getTitle() ) ).append( "\t" )
                    .append( TimeUtils.formatDate( child.getDateFrom() ) ).append( "\t" )
                    .append( TimeUtils.formatDate( child.getDateTo() ) ).append( "\t" )
                    .append( Utils.maskNull( child.getComment() ) ).append( "\n" );
            }
    }
}
