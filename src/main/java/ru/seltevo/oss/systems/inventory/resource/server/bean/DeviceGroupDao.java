/*
 * Reads and writes the device groups of one module as flat rows, and returns them one at a time or
 * as a tree under a made-up root with id 0. All queries run on the connection given to the
 * constructor, against a table name fixed at construction. Reads go through the private list
 * helper, which takes at most one WHERE parameter. Writes treat an id ≤ 0 as a new row, and delete
 * refuses a group while other rows point at it through parentId. SQLException is wrapped in
 * BGException, and checks meant for the user raise BGMessageException.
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
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TreeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.oss.systems.inventory.resource.common.bean.DeviceGroup;

/**
 * Группы устройств модуля: таблица inv_device_group_&lt;moduleId&gt;.
 */
public class DeviceGroupDao
{
    private final Connection con;
    private final String tableName;

    public DeviceGroupDao( Connection con, int moduleId )
    {
        this.con = con;
        this.tableName = ServerUtils.getModuleTableName( "inv_device_group", moduleId );
    }

    /**
     * Builds the SELECT with an optional condition that has one placeholder. For example, where
     * parentId=? with param 5 gives ... WHERE parentId=? ORDER BY title, bound to 5. A null where
     * binds nothing and returns every group, sorted by title.
     */
    private List<DeviceGroup> list( String where, Object param )
        throws BGException
    {
        List<DeviceGroup> result = new ArrayList<>();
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
                    DeviceGroup group = new DeviceGroup();
                    group.setId( rs.getInt( "id" ) );
                    group.setParentId( rs.getInt( "parentId" ) );
                    group.setTitle( rs.getString( "title" ) );
                    group.setComment( rs.getString( "comment" ) );
                    result.add( group );
                }
            }
        }
        catch( SQLException ex )
        {
            throw new BGException( ex );
        }
        return result;
    }

    public DeviceGroup get( int id )
        throws BGException
    {
        List<DeviceGroup> list = list( "id=?", id );
        // Returns null when no row has the id, otherwise the first row.
        return list.isEmpty() ? null : list.get( 0 );
    }

    /**
     * Дерево групп под корнем с id 0.
     */
    public DeviceGroup root()
        throws Exception
    {
        DeviceGroup root = new DeviceGroup();
        root.setId( 0 );
        root.setTitle( "Группы устройств" );
        // The root object is never stored. Only the rows loaded without a condition are linked
        // beneath it.
        return TreeUtils.tree( list( null, null ), root );
    }

    public void update( DeviceGroup group )
        throws BGException
    {
        // Checked before any SQL runs, so a blank title never reaches the table.
        if( Utils.isBlankString( group.getTitle() ) )
        {
            throw new BGMessageException( "Не указано название группы." );
        }
        // Any id ≤ 0 counts as a new group, including 0, the id the root uses.
        boolean insert = group.getId() <= 0;
        String query = (insert ? "INSERT INTO " : "UPDATE ") + tableName + " SET parentId=?, title=?, comment=?" + (insert ? "" : " WHERE id=?");
        // RETURN_GENERATED_KEYS is requested on both paths, but only the insert path reads the key
        // back.
        try( PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS ) )
        {
            ps.setInt( 1, group.getParentId() );
            ps.setString( 2, group.getTitle() );
            ps.setString( 3, Utils.maskNull( group.getComment() ) );
            if( !insert )
            {
                ps.setInt( 4, group.getId() );
            }
            ps.executeUpdate();
            if( insert )
            {
                // The generated id is written into the caller's object. After update returns, the
                // same object can be passed again as an edit instead of a second insert.
                group.setId( ServerUtils.lastInsertId( ps ) );
            }
        }
        catch( SQLException ex )
        {
            throw new BGException( ex );
        }
    }

    /**
     * Группу с дочерними группами удалить нельзя.
     */
    public void delete( int id )
        throws BGException
    {
        // Any row whose parentId equals this id blocks deletion. An id with no row and no children
        // passes the check, and the DELETE then affects no rows.
        if( !list( "parentId=?", id ).isEmpty() )
        {
            throw new BGMessageException( "Удаление невозможно, группа содержит дочерние группы." );
        }
        try( PreparedStatement ps = con.prepareStatement( "DELETE FROM " + tableName + " WHERE id=?" ) )
        {
            ps.setInt( 1, id );
            ps.executeUpdate();
        }
        catch( SQLException ex )
        {
            throw new BGException( ex );
        }
    }
}
