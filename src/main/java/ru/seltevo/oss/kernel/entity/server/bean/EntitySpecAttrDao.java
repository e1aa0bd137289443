/*
 * Reads and writes attribute specifications in entity_spec_attr and exposes them as a directory.
 * Each lookup runs one filtered SELECT through list, ordered by title, and maps every row to an
 * EntitySpecAttr. updateDirectoryItem inserts or updates depending on the id, and
 * deleteDirectoryItem removes a row by id. All statements run on the connection passed in.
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
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpecAttr;

/**
 * Справочник атрибутов спецификаций (таблица entity_spec_attr).
 */
public class EntitySpecAttrDao
    implements Directory<EntitySpecAttr>, AutoCloseable
{
    private static final String TABLE = "entity_spec_attr";

    private final Connection con;

    public EntitySpecAttrDao( Connection con )
    {
        this.con = con;
    }

    /**
     * filter is a WHERE clause with one placeholder per element of params, bound by setObject in
     * the same order; a null filter selects all rows.
     */
    private List<EntitySpecAttr> list( String filter, Object... params )
        throws BGException
    {
        List<EntitySpecAttr> result = new ArrayList<>();
        try( PreparedStatement ps = con.prepareStatement( "SELECT * FROM " + TABLE + (filter != null ? " WHERE " + filter : "") + " ORDER BY title" ) )
        {
            for( int i = 0; i < params.length; i++ )
            {
                ps.setObject( i + 1, params[i] );
            }
            try( ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                {
                    result.add( new EntitySpecAttr().setId( rs.getInt( "id" ) ).setTitle( rs.getString( "title" ) )
                                    .setType( rs.getInt( "type" ) ).setComment( rs.getString( "comment" ) ) );
                }
            }
        }
        catch( SQLException ex )
        {
            throw new BGException( ex );
        }
        return result;
    }

    public List<EntitySpecAttr> listByType( int type )
        throws BGException
    {
        return list( "type=?", type );
    }

    @Override
    public List<EntitySpecAttr> directoryItems()
        throws BGException
    {
        return list( null );
    }

    @Override
    public EntitySpecAttr getDirectoryItem( int id )
        throws BGException
    {
        List<EntitySpecAttr> list = list( "id=?", id );
        // Only the first row is returned; no match gives null.
        return list.isEmpty() ? null : list.get( 0 );
    }

    @Override
    public EntitySpecAttr getDirectoryItem( String title )
        throws BGException
    {
        List<EntitySpecAttr> list = list( "title=?", title );
        // When several attributes share the title, the one the database returns first is used.
        return list.isEmpty() ? null : list.get( 0 );
    }

    @Override
    public EntitySpecAttr updateDirectoryItem( EntitySpecAttr attr )
        throws BGException
    {
        if( Utils.isBlankString( attr.getTitle() ) )
        {
            throw new BGMessageException( "Не указано название атрибута." );
        }
        // An id of zero or less marks a new attribute. Otherwise the row with that id is updated;
        // if no row matches, nothing changes and attr is still returned.
        boolean insert = attr.getId() <= 0;
        String query = insert ? "INSERT INTO " + TABLE + " SET title=?, type=?, comment=?"
                              : "UPDATE " + TABLE + " SET title=?, type=?, comment=? WHERE id=?";
        // Generated keys are requested in both cases but are read only after an insert.
        try( PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS ) )
        {
            ps.setString( 1, attr.getTitle() );
            ps.setInt( 2, attr.getType() );
            ps.setString( 3, Utils.maskNull( attr.getComment() ) );
            if( !insert )
            {
                ps.setInt( 4, attr.getId() );
            }
            ps.executeUpdate();
            if( insert )
            {
                // The new id is written into attr, so the caller's object carries it after the
                // call.
                attr.setId( ServerUtils.lastInsertId( ps ) );
            }
        }
        catch( SQLException ex )
        {
            throw new BGException( ex );
        }
        return attr;
    }

    @Override
    public int deleteDirectoryItem( int id )
        throws BGException
    {
        try( PreparedStatement ps = con.prepareStatement( "DELETE FROM " + TABLE + " WHERE id=?" ) )
        {
            ps.setInt( 1, id );
            // Returns the number of removed rows, which is 0 if the id did not exist. Values
            // stored for the attribute in value tables are not removed here;
            // EntityAttrValueDao.checkEntitySpecAttrDelete reports whether a value table still
            // uses it.
            return ps.executeUpdate();
        }
        catch( SQLException ex )
        {
            throw new BGException( ex );
        }
    }

    /**
     * Соединение не закрывается: им владеет вызывающий.
     */
    @Override
    public void close()
    {
    }
}
