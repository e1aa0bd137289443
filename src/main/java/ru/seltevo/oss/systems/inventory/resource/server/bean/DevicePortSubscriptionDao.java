/*
 * Keeps subscriptions of device ports as dated rows and finds the ones whose period overlaps a
 * requested window, either all at once or a page at a time with a total count. Both list forms
 * share one query built from PERIOD. The form without a page passes a null Page and returns only
 * the list. update inserts or edits by id, and deleteBySubscriberId removes the rows of one
 * subscriber across all devices and ports.
 */
package ru.seltevo.oss.systems.inventory.resource.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Result;
import ru.seltevo.oss.systems.inventory.resource.common.bean.DevicePortSubscription;

/**
 * Подписки на порты устройств: таблица inv_device_port_subscription_&lt;moduleId&gt;.
 */
public class DevicePortSubscriptionDao
{
    /**
     * Each date argument is bound twice: its ? IS NULL copy turns that bound off when the argument
     * is null, and a null dateFrom or dateTo in a row means that end is open. For example, a query
     * from day 10 to day 20 matches a row from day 5 to day 12 (12 ≥ 10 and 5 ≤ 20), but not a row
     * that ends on day 9.
     */
    private static final String PERIOD = "deviceId=? AND port=? AND (dateTo IS NULL OR ? IS NULL OR dateTo>=?) AND (dateFrom IS NULL OR ? IS NULL OR dateFrom<=?)";

    private final Connection con;
    private final String tableName;

    public DevicePortSubscriptionDao( Connection con, int moduleId )
    {
        this.con = con;
        this.tableName = ServerUtils.getModuleTableName( "inv_device_port_subscription", moduleId );
    }

    /**
     * Подписки на порт, пересекающиеся с периодом (null - без границы).
     */
    public List<DevicePortSubscription> list( int deviceId, int port, Date dateFrom, Date dateTo )
        throws BGException
    {
        return list( deviceId, port, dateFrom, dateTo, null ).getList();
    }

    public Result<DevicePortSubscription> list( int deviceId, int port, Date dateFrom, Date dateTo, Page page )
        throws BGException
    {
        List<DevicePortSubscription> list = new ArrayList<>();
        try( PreparedStatement ps = con.prepareStatement( "SELECT SQL_CALC_FOUND_ROWS * FROM " + tableName + " WHERE " + PERIOD
                                                          + " ORDER BY dateFrom" + Page.toSqlLimit( page ) ) )
        {
            // Each date is converted once and bound to both slots of its pair, in the order PERIOD
            // expects: slots 3 and 4 take from, slots 5 and 6 take to.
            java.sql.Date from = TimeUtils.convertDateToSqlDate( dateFrom );
            java.sql.Date to = TimeUtils.convertDateToSqlDate( dateTo );
            ps.setInt( 1, deviceId );
            ps.setInt( 2, port );
            ps.setDate( 3, from );
            ps.setDate( 4, from );
            ps.setDate( 5, to );
            ps.setDate( 6, to );
            try( ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                {
                    list.add( new DevicePortSubscription().setId( rs.getInt( "id" ) ).setDeviceId( rs.getInt( "deviceId" ) )
                                  .setPortId( rs.getInt( "port" ) ).setDateFrom( TimeUtils.convertSqlDateToDate( rs.getDate( "dateFrom" ) ) )
                                  .setDateTo( TimeUtils.convertSqlDateToDate( rs.getDate( "dateTo" ) ) )
                                  .setSubscriberId( rs.getInt( "subscriberId" ) ).setSubscriberTitle( rs.getString( "subscriberTitle" ) ) );
                }
            }
            // Read on the same connection after the SELECT, so the count is the one
            // SQL_CALC_FOUND_ROWS collected for this query before its limit was applied.
            Page.setRecordCount( page, ServerUtils.foundRows( con ) );
        }
        catch( SQLException ex )
        {
            throw new BGException( ex );
        }
        return new Result<>( list, page );
    }

    public void update( DevicePortSubscription subscription )
        throws SQLException
    {
        // An id ≤ 0 means insert, and the generated id is then stored back into the object.
        boolean insert = subscription.getId() <= 0;
        String query = (insert ? "INSERT INTO " : "UPDATE ") + tableName
                       + " SET deviceId=?, port=?, dateFrom=?, dateTo=?, subscriberId=?, subscriberTitle=?" + (insert ? "" : " WHERE id=?");
        try( PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS ) )
        {
            ps.setInt( 1, subscription.getDeviceId() );
            ps.setInt( 2, subscription.getPortId() );
            ps.setDate( 3, TimeUtils.convertDateToSqlDate( subscription.getDateFrom() ) );
            ps.setDate( 4, TimeUtils.convertDateToSqlDate( subscription.getDateTo() ) );
            ps.setInt( 5, subscription.getSubscriberId() );
            // The subscriber title is bound as given, null included.
            ps.setString( 6, subscription.getSubscriberTitle() );
            if( !insert )
            {
                ps.setInt( 7, subscription.getId() );
            }
            ps.executeUpdate();
            if( insert )
            {
                subscription.setId( ServerUtils.lastInsertId( ps ) );
            }
        }
    }

    public int deleteBySubscriberId( int subscriberId )
        throws SQLException
    {
        try( PreparedStatement ps = con.prepareStatement( "DELETE FROM " + tableName + " WHERE subscriberId=?" ) )
        {
            ps.setInt( 1, subscriberId );
            // Returns the number of rows removed, which is 0 when the subscriber had none.
            return ps.executeUpdate();
        }
    }
}
