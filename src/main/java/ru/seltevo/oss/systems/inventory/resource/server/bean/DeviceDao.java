/*
 * Reads one module's device table into device objects and changes parent links and rows in it.
 * Every read goes through list(where, params), which fills the common columns and then hands the
 * row to getFromRS; the tree view, the child lookup in delete and the cycle check in move are all
 * built from these lists. Statements and result sets are closed here, but the Connection is only
 * held, never closed.
 */
package ru.seltevo.oss.systems.inventory.resource.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TreeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.oss.systems.inventory.resource.common.bean.Device;
import ru.seltevo.oss.systems.inventory.resource.common.bean.DeviceTreeFilter;
import ru.seltevo.oss.systems.inventory.resource.common.bean.DeviceType;

/**
 * Устройства модуля (таблица inv_device_&lt;moduleId&gt;): общие столбцы читает и пишет этот класс,
 * устройство своего класса создаёт и дочитывает наследник.
 */
public abstract class DeviceDao<D extends Device<D, T>, T extends DeviceType>
{
    protected final Connection con;
    protected final String tableName;

    protected DeviceDao( Connection con, int moduleId )
    {
        this.con = con;
        this.tableName = ServerUtils.getModuleTableName( "inv_device", moduleId );
    }

    /**
     * Called once per row read and once more for the synthetic root in root(), so each call must
     * return a new object.
     */
    protected abstract D newDevice();

    /**
     * Дочитывает поля устройства своего класса (общие уже заполнены).
     */
    protected abstract void getFromRS( ResultSet rs, D device )
        throws SQLException;

    /**
     * where is pasted into the SQL text as is and params are bound to its ? marks in order; a null
     * where reads the whole table, sorted by title then id. An SQLException is rethrown wrapped in
     * BGException.
     */
    protected List<D> list( String where, Object... params )
        throws BGException
    {
        List<D> result = new ArrayList<>();
        try( PreparedStatement ps = con.prepareStatement( "SELECT * FROM " + tableName + (where != null ? " WHERE " + where : "") + " ORDER BY title, id" ) )
        {
            for( int i = 0; i < params.length; i++ )
            {
                ps.setObject( i + 1, params[i] );
            }
            try( ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                {
                    D device = newDevice();
                    device.setId( rs.getInt( "id" ) );
                    device.setParentId( rs.getInt( "parentId" ) );
                    device.setDeviceTypeId( rs.getInt( "deviceTypeId" ) );
                    device.setTitle( rs.getString( "title" ) );
                    device.setIdentifier( rs.getString( "identifier" ) );
                    device.setComment( rs.getString( "comment" ) );
                    device.setDeviceGroupIds( Utils.toIntegerSet( rs.getString( "deviceGroupIds" ) ) );
                    getFromRS( rs, device );
                    result.add( device );
                }
            }
        }
        catch( SQLException ex )
        {
            throw new BGException( ex );
        }
        return result;
    }

    /**
     * Устройства типа; withChildren - с дочерними устройствами каждого.
     */
    public List<D> list( int deviceTypeId, boolean withChildren )
        throws BGException
    {
        List<D> result = list( "deviceTypeId=?", deviceTypeId );
        if( withChildren )
        {
            // Groups every device in the table by parentId with one extra query instead of one per
            // result device. A device without children gets null from the map, not an empty list,
            // and only one level is attached. Example: devices 7 and 9 with parentId 5 become
            // device 5's children, in title order.
            Map<Integer, List<D>> children = new HashMap<>();
            for( D device : list( null ) )
            {
                children.computeIfAbsent( device.getParentId(), k -> new ArrayList<>() ).add( device );
            }
            result.forEach( d -> d.setChildren( children.get( d.getId() ) ) );
        }
        return result;
    }

    public List<D> listByType( int deviceTypeId, boolean withChildren )
        throws BGException
    {
        return list( deviceTypeId, withChildren );
    }

    /**
     * Дерево устройств под корнем с id 0. Фильтр оставляет подходящие устройства вместе с их предками.
     */
    public D root( DeviceTreeFilter filter )
        throws Exception
    {
        List<D> all = list( null );
        List<D> items = all;
        if( filter != null )
        {
            Map<Integer, D> byId = new HashMap<>();
            all.forEach( d -> byId.put( d.getId(), d ) );
            Map<Integer, D> selected = new HashMap<>();
            for( D device : all )
            {
                // Walks from each match up through its parents, stopping at a parent id not among
                // the loaded devices or at one already selected, which saves re-walking shared
                // ancestors and ends a cyclic chain. Example: device 12 under 4, whose parent 0 is
                // not loaded, selects 12 and 4.
                if( matches( filter, device ) )
                {
                    for( D d = device; d != null && !selected.containsKey( d.getId() ); d = byId.get( d.getParentId() ) )
                    {
                        selected.put( d.getId(), d );
                    }
                }
            }
            items = all.stream().filter( d -> selected.containsKey( d.getId() ) ).toList();
        }
        D root = newDevice();
        root.setId( 0 );
        root.setTitle( "Устройства" );
        return TreeUtils.tree( items, root );
    }

    private boolean matches( DeviceTreeFilter filter, D device )
    {
        // Type and group criteria apply only when the filter's set passes
        // Utils.notEmptyCollection; a device with null group ids fails an active group criterion,
        // and one shared group is enough to pass.
        if( Utils.notEmptyCollection( filter.getDeviceTypeIds() ) && !filter.getDeviceTypeIds().contains( device.getDeviceTypeId() ) )
        {
            return false;
        }
        if( Utils.notEmptyCollection( filter.getDeviceGroupIds() )
            && (device.getDeviceGroupIds() == null || device.getDeviceGroupIds().stream().noneMatch( filter.getDeviceGroupIds()::contains )) )
        {
            return false;
        }
        String title = filter.getTitle();
        // The title match ignores case but the identifier match does not: filter "sw" matches
        // title "Core-SW1" and identifier "sw-01" but not identifier "SW-01".
        return Utils.isBlankString( title )
               || (device.getTitle() != null && device.getTitle().toLowerCase().contains( title.toLowerCase() ))
               || (device.getIdentifier() != null && device.getIdentifier().contains( title ));
    }

    /**
     * Переносит устройства под нового родителя; перенос в собственного потомка запрещён.
     */
    public void move( int newParentId, Set<Integer> children )
        throws Exception
    {
        // Zero is accepted as a parent id; it is also the id root() gives its synthetic root.
        if( newParentId < 0 || children == null || children.isEmpty() )
        {
            throw new BGIllegalArgumentException();
        }
        List<D> all = list( null );
        for( Integer id : children )
        {
            // For each moved id, a subtree is built from the full list with that id at its top; if
            // newParentId turns up inside it, the whole move is refused before any row changes.
            if( TreeUtils.find( TreeUtils.tree( all, id ), newParentId ) != null )
            {
                throw new BGMessageException( "Невозможно переместить устройство в дочернее." );
            }
        }
        // The ids are written into the IN list as text while newParentId is bound; all listed rows
        // change in one statement.
        try( PreparedStatement ps = con.prepareStatement( "UPDATE " + tableName + " SET parentId=? WHERE id IN (" + Utils.toString( children ) + ")" ) )
        {
            ps.setInt( 1, newParentId );
            ps.executeUpdate();
        }
    }

    /**
     * Устройство с дочерними устройствами удалить нельзя.
     */
    public void delete( int id )
        throws Exception
    {
        // Checking direct children is enough, since any deeper descendant implies one.
        if( !list( "parentId=?", id ).isEmpty() )
        {
            throw new BGMessageException( "Удаление невозможно, есть дочерние устройства." );
        }
        try( PreparedStatement ps = con.prepareStatement( "DELETE FROM " + tableName + " WHERE id=?" ) )
        {
            ps.setInt( 1, id );
            ps.executeUpdate();
        }
    }
}
