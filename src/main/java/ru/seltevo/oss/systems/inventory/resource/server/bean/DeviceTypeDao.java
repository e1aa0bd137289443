/*
 * Provides the Directory operations for device types over one module's table, and leaves the
 * concrete type class to subclasses. Every read goes through the private list helper, which asks
 * newDeviceType for an instance per row and fills in the shared fields. Lookups by id or by title
 * take the first row of a result ordered by title. updateDirectoryItem inserts when the id is ≤ 0,
 * otherwise updates, and returns the same object. Each method wraps SQLException in BGException.
 */
package ru.seltevo.oss.systems.inventory.resource.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.oss.systems.inventory.resource.common.bean.DeviceType;

/**
 * Типы устройств модуля (таблица inv_device_type_&lt;moduleId&gt;); тип своего класса создаёт наследник.
 */
public abstract class DeviceTypeDao<T extends DeviceType>
    implements Directory<T>
{
    /**
     * Protected, so subclasses can run their own queries on the same connection and table.
     */
    protected final Connection con;
    protected final String tableName;

    protected DeviceTypeDao( Connection con, int moduleId )
    {
        this.con = con;
        this.tableName = ServerUtils.getModuleTableName( "inv_device_type", moduleId );
    }

    /**
     * Called once per row. Each call must return a new instance, because every object is added to
     * the result list as is.
     */
    protected abstract T newDeviceType();

    private List<T> list( String where, Object param )
        throws BGException
    {
        List<T> result = new ArrayList<>();
        try( PreparedStatement ps = con.prepareStatement( "SELECT * FROM " + tableName + (where != null ? " WHERE " + where : "") + " ORDER BY title" ) )
        {
            if( where != null )
            {
                ps.setObject( 1, param );
            }
            try( ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                {
                    T type = newDeviceType();
                    type.setId( rs.getInt( "id" ) );
                    type.setTitle( rs.getString( "title" ) );
                    type.setDeviceManagerClass( rs.getString( "deviceManagerClass" ) );
                    type.setConfig( rs.getString( "config" ) );
                    result.add( type );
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
    public T getDirectoryItem( int id )
        throws BGException
    {
        List<T> list = list( "id=?", id );
        return list.isEmpty() ? null : list.get( 0 );
    }

    @Override
    public T getDirectoryItem( String title )
        throws BGException
    {
        // Matches the title exactly. When several types share a title, the first row returned is
        // used.
        List<T> list = list( "title=?", title );
        return list.isEmpty() ? null : list.get( 0 );
    }

    @Override
    public List<T> directoryItems()
        throws BGException
    {
        return list( null, null );
    }

    @Override
    public T updateDirectoryItem( T type )
        throws BGException
    {
        boolean insert = type.getId() <= 0;
        // Writes only title, manager class and config. The id serves only as the key of the edit.
        String query = (insert ? "INSERT INTO " : "UPDATE ") + tableName + " SET title=?, deviceManagerClass=?, config=?" + (insert ? "" : " WHERE id=?");
        try( PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS ) )
        {
            // The title is bound as given. There is no blank check here, unlike the group DAO.
            ps.setString( 1, type.getTitle() );
            ps.setString( 2, Utils.maskNull( type.getDeviceManagerClass() ) );
            ps.setString( 3, Utils.maskNull( type.getConfig() ) );
            if( !insert )
            {
                ps.setInt( 4, type.getId() );
            }
            ps.executeUpdate();
            if( insert )
            {
                type.setId( ServerUtils.lastInsertId( ps ) );
            }
        }
        catch( SQLException ex )
        {
            throw new BGException( ex );
        }
        // Returns the same instance, which holds the generated id after an insert.
        return type;
    }

    @Override
    public int deleteDirectoryItem( int id )
        throws BGException
    {
        try( PreparedStatement ps = con.prepareStatement( "DELETE FROM " + tableName + " WHERE id=?" ) )
        {
            ps.setInt( 1, id );
            // Returns the row count, which is 0 when no type had the id.
            return ps.executeUpdate();
        }
        catch( SQLException ex )
        {
            throw new BGException( ex );
        }
    }
}
