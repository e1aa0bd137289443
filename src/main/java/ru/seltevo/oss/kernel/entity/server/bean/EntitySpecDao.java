/*
 * Reads and saves entity specifications together with their ordered attribute lists, kept in
 * entity_spec and linked by position through entity_spec_attr_link. list runs one joined query and
 * folds its rows into one EntitySpec per spec id. updateDirectoryItem saves the spec row and then
 * rewrites all its links, and deleteDirectoryItem removes the links before the spec. Attribute
 * definitions belong to entity_spec_attr and are only read here.
 */
package ru.seltevo.oss.kernel.entity.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpec;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpecAttr;

/**
 * Справочник спецификаций сущностей: entity_spec и упорядоченные атрибуты из entity_spec_attr_link.
 */
public class EntitySpecDao
    implements Directory<EntitySpec>
{
    private final Connection con;

    public EntitySpecDao( Connection con )
    {
        this.con = con;
    }

    private List<EntitySpec> list( String filter, Object param )
        throws BGException
    {
        // Keyed by spec id in insertion order, so the returned list follows the query's title,
        // then id, order.
        Map<Integer, EntitySpec> result = new LinkedHashMap<>();
        // Ordering by s.id before l.pos keeps all rows of one spec together and puts its
        // attributes in link position order.
        String query = "SELECT s.id, s.title, s.comment, a.id, a.title, a.type, a.comment FROM entity_spec AS s"
                       + " LEFT JOIN entity_spec_attr_link AS l ON l.entitySpecId=s.id"
                       + " LEFT JOIN entity_spec_attr AS a ON a.id=l.entitySpecAttrId"
                       + (filter != null ? " WHERE " + filter : "") + " ORDER BY s.title, s.id, l.pos";
        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            if( filter != null )
            {
                ps.setObject( 1, param );
            }
            try( ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                {
                    // There is one row per linked attribute: spec 5 with attribute 7 at pos 1 and
                    // attribute 3 at pos 2 yields two rows and one EntitySpec with attributes [7,
                    // 3].
                    EntitySpec spec = result.get( rs.getInt( 1 ) );
                    if( spec == null )
                    {
                        spec = new EntitySpec().setId( rs.getInt( 1 ) ).setTitle( rs.getString( 2 ) ).setComment( rs.getString( 3 ) );
                        result.put( spec.getId(), spec );
                    }
                    // A spec with no links, or a link to a missing attribute, gives a NULL a.id,
                    // which getInt reads as 0, so no attribute is added.
                    if( rs.getInt( 4 ) > 0 )
                    {
                        spec.getAttributeList().add( new EntitySpecAttr().setId( rs.getInt( 4 ) ).setTitle( rs.getString( 5 ) )
                                                         .setType( rs.getInt( 6 ) ).setComment( rs.getString( 7 ) ) );
                    }
                }
            }
        }
        catch( SQLException ex )
        {
            throw new BGException( ex );
        }
        return new ArrayList<>( result.values() );
    }

    @Override
    public List<EntitySpec> directoryItems()
        throws BGException
    {
        return list( null, null );
    }

    @Override
    public EntitySpec getDirectoryItem( int id )
        throws BGException
    {
        List<EntitySpec> list = list( "s.id=?", id );
        return list.isEmpty() ? null : list.get( 0 );
    }

    @Override
    public EntitySpec getDirectoryItem( String title )
        throws BGException
    {
        List<EntitySpec> list = list( "s.title=?", title );
        return list.isEmpty() ? null : list.get( 0 );
    }

    /**
     * Сохраняет спецификацию и заменяет её список атрибутов (порядок - порядок списка).
     */
    @Override
    public EntitySpec updateDirectoryItem( EntitySpec spec )
        throws BGException
    {
        if( Utils.isBlankString( spec.getTitle() ) )
        {
            throw new BGMessageException( "Не указано название спецификации." );
        }
        // An id of zero or less means insert, and the generated id is stored into spec before the
        // links are written, because the links need it.
        boolean insert = spec.getId() <= 0;
        String query = insert ? "INSERT INTO entity_spec SET title=?, comment=?" : "UPDATE entity_spec SET title=?, comment=? WHERE id=?";
        try( PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS ) )
        {
            ps.setString( 1, spec.getTitle() );
            ps.setString( 2, Utils.maskNull( spec.getComment() ) );
            if( !insert )
            {
                ps.setInt( 3, spec.getId() );
            }
            ps.executeUpdate();
            if( insert )
            {
                spec.setId( ServerUtils.lastInsertId( ps ) );
            }
            // Links are replaced, not merged: all of them are deleted, then the list is reinserted
            // with positions 1, 2, 3 and so on in list order. An empty list leaves the spec with
            // no attributes.
            deleteLinks( spec.getId() );
            try( PreparedStatement link = con.prepareStatement( "INSERT INTO entity_spec_attr_link SET entitySpecId=?, entitySpecAttrId=?, pos=?" ) )
            {
                int pos = 0;
                for( EntitySpecAttr attr : spec.getAttributeList() )
                {
                    link.setInt( 1, spec.getId() );
                    // Only the attribute id is used; the title, type and comment of listed
                    // attributes are not saved.
                    link.setInt( 2, attr.getId() );
                    link.setInt( 3, ++pos );
                    link.executeUpdate();
                }
            }
        }
        catch( SQLException ex )
        {
            throw new BGException( ex );
        }
        return spec;
    }

    private void deleteLinks( int entitySpecId )
        throws SQLException
    {
        try( PreparedStatement ps = con.prepareStatement( "DELETE FROM entity_spec_attr_link WHERE entitySpecId=?" ) )
        {
            ps.setInt( 1, entitySpecId );
            ps.executeUpdate();
        }
    }

    @Override
    public int deleteDirectoryItem( int id )
        throws BGException
    {
        try( PreparedStatement ps = con.prepareStatement( "DELETE FROM entity_spec WHERE id=?" ) )
        {
            // Links are deleted first so that no link row is left pointing at a deleted spec; the
            // returned count covers spec rows only.
            deleteLinks( id );
            ps.setInt( 1, id );
            return ps.executeUpdate();
        }
        catch( SQLException ex )
        {
            throw new BGException( ex );
        }
    }
}
