/*
 * Reads and writes phone-number subscriptions in inv_phone_resource_subscription, each linking a
 * phone of a phone resource to a subscriber over an optional date range. getFromRS turns rows into
 * PhoneResourceSubscription objects, and updateImpl saves them. The finders share one date filter
 * that keeps rows whose range overlaps the requested window, with null on either side meaning
 * unbounded. freePhoneResource counts rows per resource id instead of returning them.
 */
package ru.seltevo.oss.systems.inventory.resource.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Result;
import ru.seltevo.oss.systems.inventory.resource.common.bean.PhoneResourceSubscription;

public class PhoneResourceSubscriptionDao
        extends AbstractIdDao<PhoneResourceSubscription>
{
    public PhoneResourceSubscriptionDao(Connection con, int moduleId)
    {
        super(con, "inv_phone_resource_subscription", moduleId);
    }

    @Override
    protected PhoneResourceSubscription getFromRS( ResultSet rs )
            throws SQLException
    {
        // Columns are read by name. A NULL dateFrom or dateTo stays null, while NULL in an int or
        // long column comes back as 0 under JDBC rules.
        return new PhoneResourceSubscription()
                .setId( rs.getInt( "id" ) )
                .setPhoneResourseId( rs.getInt( "phoneResId" ) )
                .setPhone( rs.getLong( "phone" ) )
                .setDateFrom( rs.getDate( "dateFrom" ) )
                .setDateTo( rs.getDate( "dateTo" ) )
                .setSubscriberId( rs.getInt( "subscriberId" ) )
                .setSubscriberTitle( rs.getString( "subscriberTitle" ) );
    }

    @Override
    protected void updateImpl( PhoneResourceSubscription phoneResourceSubscription)
            throws SQLException
    {
        List<String> fields = Arrays.asList("phoneResId", "phone", "dateFrom",
                "dateTo", "subscriberId", "subscriberTitle");
        // Values are bound in the same order as the fields list, so adding or moving a column
        // means changing both; index ends one past the last field and is handed to executeUpdate.
        try (PreparedStatement ps = prepareStatement(phoneResourceSubscription, fields)) {
            int index = 1;
            ps.setLong(index++, phoneResourceSubscription.getPhoneResourseId());
            ps.setLong(index++, phoneResourceSubscription.getPhone());
            ps.setDate(index++, TimeUtils.convertDateToSqlDate(phoneResourceSubscription.getDateFrom()));
            ps.setDate(index++, TimeUtils.convertDateToSqlDate(phoneResourceSubscription.getDateTo()));
            ps.setInt(index++, phoneResourceSubscription.getSubscriberId());
            ps.setString(index++, phoneResourceSubscription.getSubscriberTitle());
            executeUpdate(phoneResourceSubscription, index, ps);
        }
    }

    public Set<Long> subscribedPnones( int phoneResourceId, Date dateFrom, Date dateTo )
            throws SQLException
    {
        Set<Long> result = new HashSet<>( 128 );

        // A row matches when it starts on or before the window's end and ends on or after its
        // start. Each bound is passed twice so the ? IS NULL test can switch that side off. For a
        // window from day 10 to day 20 of a month, a row from day 15 with no end matches, while
        // one ending on day 5 does not.
        String query = "SELECT phone FROM " + tableName
                + " WHERE phoneResId=? AND (dateFrom IS NULL OR ? IS NULL OR dateFrom<=?)"
                + " AND (dateTo IS NULL OR ? IS NULL OR dateTo>=?)";

        try( final PreparedStatement ps = con.prepareStatement( query ) )
        {
            int index = 1;

            ps.setInt( index++, phoneResourceId );
            // The window's end goes first because it is compared with the row's dateFrom; the
            // start follows because it is compared with the row's dateTo.
            ps.setDate( index++, TimeUtils.convertDateToSqlDate( dateTo ) );
            ps.setDate( index++, TimeUtils.convertDateToSqlDate( dateTo ) );
            ps.setDate( index++, TimeUtils.convertDateToSqlDate( dateFrom ) );
            ps.setDate( index++, TimeUtils.convertDateToSqlDate( dateFrom ) );

            try( final ResultSet rs = ps.executeQuery() )
            {
                while ( rs.next() ) {
                    // Duplicates collapse, so several rows for one phone yield one entry.
                    result.add( rs.getLong( 1 ) );
                }
            }
        }
        return result;
    }


    /**
     * Same overlap filter as subscribedPnones, narrowed to one phone, with parameters in the same
     * dateTo, dateTo, dateFrom, dateFrom order.
     */
    public List<PhoneResourceSubscription> list( int phoneResourceId, Date dateFrom, Date dateTo, long phone )
            throws SQLException
    {
        return list( "phoneResId=? AND (dateFrom IS NULL OR ? IS NULL OR dateFrom<=?)"
                        + " AND (dateTo IS NULL OR ? IS NULL OR dateTo>=?) AND phone = ? ", "id",
                phoneResourceId, dateTo, dateTo, dateFrom, dateFrom, phone );
    }

    public List<PhoneResourceSubscription> list( int phoneResourceId, Date dateFrom, Date dateTo )
            throws SQLException
    {
        return list( "phoneResId=? AND (dateFrom IS NULL OR ? IS NULL OR dateFrom<=?)"
                        + " AND (dateTo IS NULL OR ? IS NULL OR dateTo>=?)", "id",
                phoneResourceId, dateTo, dateTo, dateFrom, dateFrom );
    }

    /**
     * Paged form of the same filter; it passes "phone" where the other overloads pass "id".
     */
    public Result<PhoneResourceSubscription> list( int phoneResourceId, Date dateFrom, Date dateTo, Page page)
            throws SQLException
    {
        return list( page, "phoneResId=? AND (dateFrom IS NULL OR ? IS NULL OR dateFrom<=?)"
                        + " AND (dateTo IS NULL OR ? IS NULL OR dateTo>=?)", "phone",
                phoneResourceId, dateTo, dateTo, dateFrom, dateFrom );
    }

    public Map<Integer, Long> freePhoneResource(List<Integer> phoneResourceIds, Date onDate )
            throws SQLException
    {
        // A null list fails here with NullPointerException; an empty one returns an empty map
        // before any SQL is built.
        Objects.requireNonNull( phoneResourceIds, "phoneResourceIds must be not null" );

        if ( Utils.isEmptyCollection( phoneResourceIds ) )
            return new HashMap<>( );

        Map<Integer,Long> map = new HashMap<>(  );

        // Ids are written into the IN clause text, so only the date placeholders are bound. With
        // onDate set, a row counts when onDate falls inside its range, open ends included; without
        // it every row of the listed resources counts. Resources with no matching rows get no key
        // in the map.
        String query = "SELECT phoneResId, COUNT(*) FROM " + tableName + " WHERE phoneResId IN ( "
                + Utils.toString( phoneResourceIds ) + " ) " + ( onDate != null ?
                "AND (dateFrom is null OR dateFrom<=?) AND (dateTo is null OR dateTo>=?)" : "" ) + " GROUP BY phoneResId";

        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            int index = 1;

            if( onDate != null )
            {
                ps.setDate( index++, TimeUtils.convertDateToSqlDate( onDate ) );
                ps.setDate( index++, TimeUtils.convertDateToSqlDate( onDate ) );
            }

            try( final ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                    map.put( rs.getInt( 1 ), rs.getLong( 2 ) );
            }
        }
        return map;
    }

    /**
     * Removes every subscription of the subscriber across all resources and returns what delete
     * reports.
     */
    public int deleteBySubscriberId(int subscriberId) throws SQLException {
        return delete("subscriberId=?", subscriberId);
    }
}
