/*
 * Stores ports keyed by device id and port number, and loads them one at a time or as filtered
 * lists, optionally with each port's subscriptions attached. Reads share getFromRS to map rows.
 * The boolean overload of list calls the title-filter overload, then asks a
 * DevicePortSubscriptionDao on the same connection and module for each port's subscriptions.
 * Writes are an upsert, an update of the comment only, and a delete. get, list and
 * updateDevicePortComment wrap SQLException in BGException, while update and delete let it
 * propagate.
 */
package ru.seltevo.oss.systems.inventory.resource.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.oss.systems.inventory.resource.common.bean.DeviceInterface;

/**
 * Интерфейсы (порты) устройств модуля: таблица inv_device_port_&lt;moduleId&gt; с ключом (deviceId, port).
 */
public class DevicePortDao
{
    private final Connection con;
    /**
     * Used only to build a DevicePortSubscriptionDao when subscriptions are requested.
     */
    private final int moduleId;
    private final String tableName;

    public DevicePortDao( Connection con, int moduleId )
    {
        this.con = con;
        this.moduleId = moduleId;
        this.tableName = ServerUtils.getModuleTableName( "inv_device_port", moduleId );
    }

    /**
     * When loadComment is false, the comment column is not read and the field keeps whatever a new
     * DeviceInterface holds.
     */
    private DeviceInterface getFromRS( ResultSet rs, boolean loadComment )
        throws SQLException
    {
        DeviceInterface result = new DeviceInterface();
        result.setDeviceId( rs.getInt( "deviceId" ) );
        result.setPort( rs.getInt( "port" ) );
        result.setTitle( rs.getString( "title" ) );
        result.setStatus( rs.getInt( "status" ) );
        if( loadComment )
        {
            result.setComment( rs.getString( "comment" ) );
        }
        return result;
    }

    public DeviceInterface get( int deviceId, int port )
        throws BGException
    {
        try( PreparedStatement ps = con.prepareStatement( "SELECT * FROM " + tableName + " WHERE deviceId=? AND port=?" ) )
        {
            ps.setInt( 1, deviceId );
            ps.setInt( 2, port );
            try( ResultSet rs = ps.executeQuery() )
            {
                // Returns null when the (deviceId, port) pair has no row.
                return rs.next() ? getFromRS( rs, true ) : null;
            }
        }
        catch( SQLException ex )
        {
            throw new BGException( ex );
        }
    }

    /**
     * Порты устройства.
     *
     * @param status статус порта, -1 - любой.
     * @param orderByTitle упорядочить по названию, иначе по номеру порта.
     * @param loadComment читать комментарий.
     * @param title подстрока названия или null.
     */
    public List<DeviceInterface> list( int deviceId, int status, boolean orderByTitle, boolean loadComment, String title )
        throws BGException
    {
        // A title for which notBlankString is false adds no LIKE condition. A status below 0 adds
        // no status condition.
        boolean useTitle = Utils.notBlankString( title );
        String query = "SELECT * FROM " + tableName + " WHERE deviceId=?" + (status >= 0 ? " AND status=?" : "")
                       + (useTitle ? " AND title LIKE ?" : "") + " ORDER BY " + (orderByTitle ? "title, port" : "port");
        List<DeviceInterface> result = new ArrayList<>();
        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            // Placeholders exist only for active filters, so the bind index moves with them. For
            // example, status -1 with title ge binds deviceId at 1 and %ge% at 2, with no status
            // slot.
            int index = 1;
            ps.setInt( index++, deviceId );
            if( status >= 0 )
            {
                ps.setInt( index++, status );
            }
            if( useTitle )
            {
                ps.setString( index++, "%" + title + "%" );
            }
            try( ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                {
                    result.add( getFromRS( rs, loadComment ) );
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
     * То же, с подписками на каждый порт (все периоды), если loadSubscription.
     */
    public List<DeviceInterface> list( int deviceId, int status, boolean orderByTitle, boolean loadComment, boolean loadSubscription )
        throws BGException
    {
        // The cast selects the String overload, and null turns the title filter off.
        List<DeviceInterface> result = list( deviceId, status, orderByTitle, loadComment, (String)null );
        if( loadSubscription )
        {
            DevicePortSubscriptionDao subscriptionDao = new DevicePortSubscriptionDao( con, moduleId );
            for( DeviceInterface iface : result )
            {
                // Runs one query per port. The null dates apply no period bound, so each port gets
                // its whole subscription history, not only current entries.
                iface.setSubscriptionList( subscriptionDao.list( deviceId, iface.getPort(), null, null ) );
            }
        }
        return result;
    }

    public void update( DeviceInterface port )
        throws SQLException
    {
        // An existing (deviceId, port) row keeps its key and has its title, status and comment
        // overwritten, so this call both creates and edits a port.
        String query = "INSERT INTO " + tableName + " SET deviceId=?, port=?, title=?, status=?, comment=?"
                       + " ON DUPLICATE KEY UPDATE title=VALUES(title), status=VALUES(status), comment=VALUES(comment)";
        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            ps.setInt( 1, port.getDeviceId() );
            ps.setInt( 2, port.getPort() );
            ps.setString( 3, Utils.maskNull( port.getTitle() ) );
            ps.setInt( 4, port.getStatus() );
            ps.setString( 5, Utils.maskNull( port.getComment() ) );
            ps.executeUpdate();
        }
    }

    public void updateDevicePortComment( int deviceId, int port, String comment )
        throws BGException
    {
        // Changes only the comment. A port that does not exist updates no rows and raises no
        // error.
        try( PreparedStatement ps = con.prepareStatement( "UPDATE " + tableName + " SET comment=? WHERE deviceId=? AND port=?" ) )
        {
            ps.setString( 1, Utils.maskNull( comment ) );
            ps.setInt( 2, deviceId );
            ps.setInt( 3, port );
            ps.executeUpdate();
        }
        catch( SQLException ex )
        {
            throw new BGException( ex );
        }
    }

    public void delete( int deviceId, int port )
        throws SQLException
    {
        // Removes only the port row. Subscriptions rows are not touched here.
        try( PreparedStatement ps = con.prepareStatement( "DELETE FROM " + tableName + " WHERE deviceId=? AND port=?" ) )
        {
            ps.setInt( 1, deviceId );
            ps.setInt( 2, port );
            ps.executeUpdate();
        }
    }
}
