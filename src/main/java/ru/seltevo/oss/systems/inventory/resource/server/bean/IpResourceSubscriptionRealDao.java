/*
 * Stores subscriptions of address ranges to subscribers in inv_ip_resource_subscription_real;
 * these rows carry no resource id. Besides the base-class CRUD, findFromDate looks up one row of a
 * subscriber that overlaps a given address range and is still in force on or after a date.
 */
package ru.seltevo.oss.systems.inventory.resource.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.oss.systems.inventory.resource.common.bean.IpResourceSubscriptionReal;

public class IpResourceSubscriptionRealDao 
    extends AbstractIdDao<IpResourceSubscriptionReal>
{
    public IpResourceSubscriptionRealDao(Connection con, int moduleId)
    {
        super(con, "inv_ip_resource_subscription_real", moduleId);
    }

    @Override
    protected IpResourceSubscriptionReal getFromRS(ResultSet rs) throws SQLException 
    {
        return new IpResourceSubscriptionReal()
                .setId(rs.getInt("id"))
                .setAddressFrom(rs.getBytes("addressFrom"))
                .setAddressTo(rs.getBytes("addressTo"))
                .setDateFrom(TimeUtils.convertSqlDateToDate(rs.getDate("dateFrom")))
                .setDateTo(TimeUtils.convertSqlDateToDate(rs.getDate("dateTo")))
                .setSubscriberId(rs.getInt("subscriberId"))
                .setSubscriberTitle(rs.getString("subscriberTitle"))
        ;
    }

    @Override
    protected void updateImpl(IpResourceSubscriptionReal ipResourceSubscriptionReal) 
        throws SQLException 
    {
        // The order of names must match the setBytes and setDate calls below; addresses are stored
        // as raw bytes.
        List<String> fields = Arrays.asList(
                "addressFrom",
                "addressTo",
                "dateFrom",
                "dateTo",
                "subscriberId", 
                "subscriberTitle");
        try (PreparedStatement ps = prepareStatement(ipResourceSubscriptionReal, fields))
        {
            int paramIndex = 1;
            ps.setBytes(paramIndex++, ipResourceSubscriptionReal.getAddressFrom());
            ps.setBytes(paramIndex++, ipResourceSubscriptionReal.getAddressTo());
            ps.setDate(paramIndex++, TimeUtils.convertDateToSqlDate(ipResourceSubscriptionReal.getDateFrom()));
            ps.setDate(paramIndex++, TimeUtils.convertDateToSqlDate(ipResourceSubscriptionReal.getDateTo()));
            ps.setInt(paramIndex++, ipResourceSubscriptionReal.getSubscriberId());
            ps.setString(paramIndex++, ipResourceSubscriptionReal.getSubscriberTitle());
            // paramIndex is 7 here, the next free position after the six fields.
            executeUpdate(ipResourceSubscriptionReal, paramIndex, ps);
        }
    }
    
    public IpResourceSubscriptionReal findFromDate(
            int subscriberId,
            byte[] addressFrom, 
            byte[] addressTo, 
            Date dateFrom) 
        throws SQLException 
    {
        // A single address is looked up as a one-address range, with the same start and end.
        if(addressTo == null)
        {
            addressTo = addressFrom;
        }
        StringBuilder sb = new StringBuilder(100);
        sb.append("SELECT *");
        sb.append(" FROM " + tableName + " as subscription ");
        sb.append(" WHERE true AND ");
        // Rows ending before dateFrom are excluded. With a null dateFrom the comparison is
        // unknown, so only rows without dateTo match.
        sb.append("(subscription.dateTo IS NULL OR subscription.dateTo>=?)");
        // Overlap test: placeholder 2 gets the requested end and 3 the requested start, so a
        // stored [a,b] matches when a <= end and b >= start. For example, stored 10..20 matches a
        // request of 15..30 but not 21..30.
        sb.append(" AND (subscription.addressFrom<=?)");
        sb.append(" AND (subscription.addressTo>=?)");
        // subscriberId is inlined as an integer literal and adds no placeholder.
        sb.append(" AND subscription.subscriberId = "+subscriberId);

        IpResourceSubscriptionReal result = null;
        try (PreparedStatement ps = con.prepareStatement(sb.toString())) {
            
            java.sql.Date dateFrom_ = TimeUtils.convertDateToSqlDate(dateFrom);
            
            ps.setDate(1, dateFrom_);

            ps.setBytes(2, addressTo);
            ps.setBytes(3, addressFrom);
            
            try(ResultSet rs = ps.executeQuery())
            {
                // Only the first row is read, and there is no ORDER BY, so which of several
                // matches comes back is up to the database; the result is null when none match.
                if(rs.next())
                {
                    result = getFromRS(rs);
                }
            }        
        }
        return result;
    }
    
}
