/*
 * Reads and writes contract_search rows as SearchImplementation beans over a Connection supplied
 * by the caller, which stays open after each call. Every read goes through SELECT and getFromRS,
 * so the module title always comes from the left join. update either inserts or updates a row,
 * depending on the id.
 */
package ru.seltevo.bgbilling.kernel.contract.search.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.kernel.contract.search.common.SearchImplementation;
import ru.seltevo.bgbilling.server.util.ServerUtils;

/**
 * Включённые реализации поиска договоров (таблица contract_search: id, title, module_id, class_name, pos).
 */
public class ContractSearchableDao
{
    private static final String TABLE = "contract_search";

    private final Connection con;

    public ContractSearchableDao( Connection con )
    {
        this.con = con;
    }

    /**
     * Relies on the module_title alias, which exists only in the SELECT query; a result set from
     * any other query would fail here.
     */
    private static SearchImplementation getFromRS( ResultSet rs )
        throws SQLException
    {
        return new SearchImplementation()
            .setId( rs.getInt( "id" ) )
            .setTitle( rs.getString( "title" ) )
            .setModuleId( rs.getInt( "module_id" ) )
            .setModuleTitle( rs.getString( "module_title" ) )
            .setPathToImplClass( rs.getString( "class_name" ) )
            .setPosition( rs.getInt( "pos" ) );
    }

    /**
     * The LEFT JOIN keeps entries whose module_id matches no module row; their module title is
     * then null.
     */
    private static final String SELECT = "SELECT s.*, m.title AS module_title FROM " + TABLE + " AS s LEFT JOIN module AS m ON m.id=s.module_id";

    public List<SearchImplementation> getList()
        throws SQLException
    {
        List<SearchImplementation> result = new ArrayList<>();
        // Rows are ordered by pos, and id breaks ties between equal positions.
        try( PreparedStatement ps = con.prepareStatement( SELECT + " ORDER BY s.pos, s.id" );
             ResultSet rs = ps.executeQuery() )
        {
            while( rs.next() )
            {
                result.add( getFromRS( rs ) );
            }
        }
        return result;
    }

    public SearchImplementation get( int id )
        throws SQLException
    {
        try( PreparedStatement ps = con.prepareStatement( SELECT + " WHERE s.id=?" ) )
        {
            ps.setInt( 1, id );
            try( ResultSet rs = ps.executeQuery() )
            {
                return rs.next() ? getFromRS( rs ) : null;
            }
        }
    }

    public void update( SearchImplementation search )
        throws SQLException
    {
        // An id above 0 means an existing row; 0 or a negative id inserts a new row using the
        // INSERT ... SET form, so both statements share one column list.
        boolean update = search.getId() > 0;
        String query = ( update ? "UPDATE " : "INSERT INTO " ) + TABLE + " SET title=?, module_id=?, class_name=?, pos=?"
            + ( update ? " WHERE id=?" : "" );
        try( PreparedStatement ps = con.prepareStatement( query, PreparedStatement.RETURN_GENERATED_KEYS ) )
        {
            ps.setString( 1, search.getTitle() );
            ps.setInt( 2, search.getModuleId() );
            ps.setString( 3, search.getPathToImplClass() );
            ps.setInt( 4, search.getPosition() );
            // The id parameter at index 5 exists only in the UPDATE text.
            if( update )
            {
                ps.setInt( 5, search.getId() );
            }
            ps.executeUpdate();
            if( !update )
            {
                // The new id is written back into the caller's object, so after an insert the same
                // bean can be updated or deleted.
                search.setId( ServerUtils.lastInsertId( ps ) );
            }
        }
    }

    public void delete( int id )
        throws SQLException
    {
        try( PreparedStatement ps = con.prepareStatement( "DELETE FROM " + TABLE + " WHERE id=?" ) )
        {
            ps.setInt( 1, id );
            // Deleting an id that does not exist changes no rows and raises no error.
            ps.executeUpdate();
        }
    }
}
