/*
 * Manages the allowed values of one list attribute in entity_spec_attr_list_item, restricting
 * every query to the attribute id given at construction. Lookups go through list, which adds an
 * optional one-placeholder filter after the attribute condition. Inserts store the item under that
 * attribute, while updates and deletes match both the attribute id and the item id, so an item of
 * another attribute is never changed through this instance.
 */
package ru.seltevo.oss.kernel.entity.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpecAttrListItem;

/**
 * Значения одного атрибута-списка (таблица entity_spec_attr_list_item); справочник берётся с "модулем" = id атрибута.
 */
public class EntitySpecAttrListItemDao
    implements Directory<EntitySpecAttrListItem>
{
    private static final String TABLE = "entity_spec_attr_list_item";

    private final Connection con;
    /**
     * Scopes every statement and stays fixed for the life of the object.
     */
    private final int entitySpecAttrId;

    public EntitySpecAttrListItemDao( Connection con, int entitySpecAttrId )
    {
        this.con = con;
        this.entitySpecAttrId = entitySpecAttrId;
    }

    /**
     * filter has to hold exactly one placeholder, which is bound as parameter 2 after the
     * attribute id; with a null filter, param is ignored.
     */
    private List<EntitySpecAttrListItem> list( String filter, Object param )
        throws BGException
    {
        List<EntitySpecAttrListItem> result = new ArrayList<>();
        try( PreparedStatement ps = con.prepareStatement( "SELECT id, title FROM " + TABLE + " WHERE entitySpecAttrId=?"
                                                          + (filter != null ? " AND " + filter : "") + " ORDER BY title" ) )
        {
            ps.setInt( 1, entitySpecAttrId );
            if( filter != null )
            {
                ps.setObject( 2, param );
            }
            try( ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                {
                    // Columns are read by position, matching the id, title order of the SELECT.
                    result.add( new EntitySpecAttrListItem().setId( rs.getInt( 1 ) ).setTitle( rs.getString( 2 ) ) );
                }
            }
        }
        catch( SQLException ex )
        {
            throw new BGException( ex );
        }
        return result;
    }

    @Override
    public List<EntitySpecAttrListItem> directoryItems()
        throws BGException
    {
        return list( null, null );
    }

    @Override
    public EntitySpecAttrListItem getDirectoryItem( int id )
        throws BGException
    {
        List<EntitySpecAttrListItem> list = list( "id=?", id );
        // If no item has this id under the attribute, the result is null, even when the id exists
        // for another attribute.
        return list.isEmpty() ? null : list.get( 0 );
    }

    @Override
    public EntitySpecAttrListItem getDirectoryItem( String title )
        throws BGException
    {
        List<EntitySpecAttrListItem> list = list( "title=?", title );
        return list.isEmpty() ? null : list.get( 0 );
    }

    @Override
    public EntitySpecAttrListItem updateDirectoryItem( EntitySpecAttrListItem item )
        throws BGException
    {
        if( Utils.isBlankString( item.getTitle() ) )
        {
            throw new BGMessageException( "Не указано значение." );
        }
        // An id of zero or less means insert, and the generated id is then stored back into item.
        boolean insert = item.getId() <= 0;
        String query = insert ? "INSERT INTO " + TABLE + " SET title=?, entitySpecAttrId=?"
                              : "UPDATE " + TABLE + " SET title=? WHERE entitySpecAttrId=? AND id=?";
        try( PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS ) )
        {
            ps.setString( 1, item.getTitle() );
            // Parameter 2 is the attribute id in both statements: a SET value on insert and the
            // first WHERE condition on update, which is why the item id goes to parameter 3.
            ps.setInt( 2, entitySpecAttrId );
            if( !insert )
            {
                ps.setInt( 3, item.getId() );
            }
            ps.executeUpdate();
            if( insert )
            {
                item.setId( ServerUtils.lastInsertId( ps ) );
            }
        }
        catch( SQLException ex )
        {
            throw new BGException( ex );
        }
        return item;
    }

    @Override
    public int deleteDirectoryItem( int id )
        throws BGException
    {
        try( PreparedStatement ps = con.prepareStatement( "DELETE FROM " + TABLE + " WHERE entitySpecAttrId=? AND id=?" ) )
        {
            ps.setInt( 1, entitySpecAttrId );
            ps.setInt( 2, id );
            // Returns the number of removed rows, which is 0 when the id belongs to another
            // attribute or does not exist.
            return ps.executeUpdate();
        }
        catch( SQLException ex )
        {
            throw new BGException( ex );
        }
    }
}
