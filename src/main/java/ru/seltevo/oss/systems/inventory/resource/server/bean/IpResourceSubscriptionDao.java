/*
 * Reads and writes IP resource subscriptions in the table passed to the constructor; each one
 * binds an address range of one resource to a subscriber for a date span. Rows become
 * IpResourceSubscription beans through getSubscriptionFromRS, whose column prefix lets the same
 * mapping serve plain queries and the aliased join in find. The list methods select one resource's
 * subscriptions that overlap a date window, sorted by addressFrom, and listRuntime returns only id
 * and address bounds. findFree and findSubscribed share find, which joins the module's resource
 * table to this one to choose a resource whose range covers the requested addresses.
 */
package ru.seltevo.oss.systems.inventory.resource.server.bean;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGRuntimeException;
import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Result;
import ru.seltevo.oss.systems.inventory.resource.common.bean.IpResource;
import ru.seltevo.oss.systems.inventory.resource.common.bean.IpResourceSubscription;

/**
 * Управление назначение ip ресурсов
 */
public class IpResourceSubscriptionDao extends AbstractIdDao<IpResourceSubscription> {

    /**
     * Uses the default table; the protected constructor accepts any table name with the same
     * columns.
     */
    public IpResourceSubscriptionDao(Connection con, int moduleId) {
        this(con, "inv_ip_resource_subscription", moduleId);
    }

    protected IpResourceSubscriptionDao(Connection con, String tableName, int moduleId) {
        super(con, tableName, moduleId);
    }

    @Override
    protected IpResourceSubscription getFromRS(ResultSet rs) throws SQLException {
        return getSubscriptionFromRS("", rs);
    }

    /**
     * The prefix is put before every column label: empty for rows read from this table alone,
     * "subscription." for the join in find. getInt yields 0 for a NULL id, and find relies on that
     * to spot resources without a subscription.
     */
    protected IpResourceSubscription getSubscriptionFromRS(String prefix, ResultSet rs) throws SQLException {
        return new IpResourceSubscription()
                .setId(rs.getInt(prefix + "id"))
                .setIpResourseId(rs.getInt(prefix + "ipResourceId"))
                .setAddressFrom(rs.getBytes(prefix + "addressFrom"))
                .setAddressTo(rs.getBytes(prefix + "addressTo"))
                .setDateFrom(TimeUtils.convertSqlDateToDate(rs.getDate(prefix + "dateFrom")))
                .setDateTo(TimeUtils.convertSqlDateToDate(rs.getDate(prefix + "dateTo")))
                .setSubscriberId(rs.getInt(prefix + "subscriberId"))
                .setSubscriberTitle(rs.getString(prefix + "subscriberTitle"))
        ;
    }

    /**
     * Список установленных конкретному ресурсу назначений, действующих в диапазоне дат
     */
    public List<IpResourceSubscription> list(int ipResourceId, Date dateFrom, Date dateTo) throws SQLException {
        java.sql.Date dateFrom_ = TimeUtils.convertDateToSqlDate(dateFrom);
        java.sql.Date dateTo_ = TimeUtils.convertDateToSqlDate(dateTo);

        // Each "? IS NULL" test turns a bound off when that argument is null, and NULL dates in a
        // row count as open-ended. A subscription matches when it ends on or after dateFrom and
        // starts on or before dateTo, so it overlaps the window; for a window of days 5..10, a
        // subscription 8..20 matches and so does one with no dates.
        return list("ipResourceId=? AND (dateTo IS NULL OR ? IS NULL OR dateTo>=?) AND (dateFrom IS NULL OR ? IS NULL OR dateFrom<=?)", "addressFrom", ipResourceId, dateFrom_, dateFrom_, dateTo_, dateTo_);
    }

    /**
     * Uses the same filter and order as list, but reads only three columns into
     * IpResourceSubscriptionRuntime objects.
     */
    public List<IpResourceSubscriptionRuntime> listRuntime(int ipResourceId, Date dateFrom, Date dateTo) throws SQLException
    {
        final String query =
            "SELECT id, addressFrom, addressTo FROM " + tableName + " WHERE ipResourceId=? "
          + " AND (dateTo IS NULL OR ? IS NULL OR dateTo>=?) "
          + " AND (dateFrom IS NULL OR ? IS NULL OR dateFrom<=?) "
          + "ORDER BY addressFrom";

        try(PreparedStatement ps = con.prepareStatement(query))
        {
            List<IpResourceSubscriptionRuntime> result = new ArrayList<IpResourceSubscriptionRuntime>(100);
            java.sql.Date dateFromSql = TimeUtils.convertDateToSqlDate(dateFrom);
            java.sql.Date dateToSql = TimeUtils.convertDateToSqlDate(dateTo);
            // Each date is bound twice because the SQL tests it once for NULL and once in the
            // comparison: positions 2–3 take dateFrom and 4–5 take dateTo.
            ps.setInt(1, ipResourceId);
            ps.setDate(2, dateFromSql);
            ps.setDate(3, dateFromSql);
            ps.setDate(4, dateToSql);
            ps.setDate(5, dateToSql);

            try(ResultSet rs = ps.executeQuery())
            {
                while(rs.next())
                {
                    // Columns are read by position, so they must stay in the SELECT's order: id,
                    // addressFrom, addressTo.
                    IpResourceSubscriptionRuntime
                        runtime = new IpResourceSubscriptionRuntime(
                            rs.getInt(1),
                            rs.getBytes(2),
                            rs.getBytes(3));
                    result.add(runtime);
                }
            }
            return result;
        }
    }

    /**
     * Список установленных конкретному ресурсу назначений, действующих в диапазоне дат, постранично
     */
    public Result<IpResourceSubscription> list(int ipResourceId, Date dateFrom, Date dateTo, Page page) throws SQLException {
        java.sql.Date dateFrom_ = TimeUtils.convertDateToSqlDate(dateFrom);
        java.sql.Date dateTo_ = TimeUtils.convertDateToSqlDate(dateTo);

        // Paged variant with the same filter and ordering; the Page is passed on to the base class
        // list.
        return list(page, "ipResourceId=? AND (dateTo IS NULL OR ? IS NULL OR dateTo>=?) AND (dateFrom IS NULL OR ? IS NULL OR dateFrom<=?)", "addressFrom", ipResourceId, dateFrom_, dateFrom_, dateTo_, dateTo_);
    }

    @Override
    protected void updateImpl(IpResourceSubscription ipResourceSubscription) throws SQLException {
        // The field names here and the setter calls below must stay in the same order, since the
        // statement built from this list binds its parameters by position.
        List<String> fields = Arrays.asList("ipResourceId", "addressFrom", "addressTo", "dateFrom", "dateTo", "subscriberId", "subscriberTitle");
        try (PreparedStatement ps = prepareStatement(ipResourceSubscription, fields)) {
            int index = 1;
            ps.setInt(index++, ipResourceSubscription.getIpResourseId());
            // Addresses are bound as blobs from the byte arrays; a null array makes
            // ByteArrayInputStream throw NullPointerException, so both bounds must be set.
            ps.setBlob(index++, new ByteArrayInputStream(ipResourceSubscription.getAddressFrom()));
            ps.setBlob(index++, new ByteArrayInputStream(ipResourceSubscription.getAddressTo()));
            ps.setDate(index++, TimeUtils.convertDateToSqlDate(ipResourceSubscription.getDateFrom()));
            ps.setDate(index++, TimeUtils.convertDateToSqlDate(ipResourceSubscription.getDateTo()));
            ps.setInt(index++, ipResourceSubscription.getSubscriberId());
            ps.setString(index++, ipResourceSubscription.getSubscriberTitle());
            // index is now 8, the first position after the seven fields, and executeUpdate
            // continues binding from there.
            executeUpdate(ipResourceSubscription, index, ps);
        }
    }

    /**
     * Any failure, checked or not, is rethrown wrapped in BGException; the result is whatever
     * delete reports for rows of this subscriber.
     */
    public int deleteBySubsciberId(int subscriberId) throws BGException {
        try {
            return delete("subscriberId=?", subscriberId);
        } catch (Exception ex) {
            throw new BGException(ex);
        }
    }

    public IpResourceSubscription findSubscribed(int subscriberId) throws SQLException {
        // Looks up by subscriber only and ignores dates and addresses.
        return get("subscriberId=?", subscriberId);
    }

    /**
     * Free mode joins subscriptions whose address range overlaps the requested one, and checks the
     * subscriber in Java rather than in SQL.
     */
    public Object[] findFree(Collection<Integer> ipResourceCategoryIds, int ipResourceId, byte[] addressFrom, byte[] addressTo, Date dateFrom, Date dateTo, int subscriberId) throws SQLException {
        return find(ipResourceCategoryIds, ipResourceId, addressFrom, addressTo, dateFrom, dateTo, subscriberId, true);
    }

    /**
     * Subscribed mode joins only subscriptions with exactly these bounds. For subscriberId > 0 it
     * also filters on the subscriber in SQL, which drops resources without such a subscription,
     * because the WHERE test on a NULL joined column fails.
     */
    public Object[] findSubscribed(Set<Integer> ipResourceCategoryIds, int ipResourceId, byte[] addressFrom, byte[] addressTo, Date dateFrom, Date dateTo, int subscriberId) throws SQLException {
        return find(ipResourceCategoryIds, ipResourceId, addressFrom, addressTo, dateFrom, dateTo, subscriberId, false);
    }

    /**
     * Returns a pair {IpResource, first kept subscription or null}, or null when no resource
     * qualifies. In free mode it can instead throw when the only candidates were taken by other
     * subscribers.
     */
    private Object[] find(Collection<Integer> ipResourceCategoryIds, int ipResourceId, byte[] addressFrom, byte[] addressTo, Date dateFrom, Date dateTo, int subscriberId, boolean free) throws SQLException {
        StringBuilder sb = new StringBuilder(100);
        sb.append("SELECT resource.*, subscription.* FROM inv_ip_resource_" + moduleId + " as resource LEFT JOIN " + tableName + " as subscription ON ");
        // Placeholders 1–2 take dateTo and 3 takes dateFrom, so a subscription joins when it
        // overlaps the date window. With a null dateFrom, only subscriptions without dateTo join.
        sb.append("subscription.ipResourceId=resource.id AND (subscription.dateFrom IS NULL OR ? IS NULL OR subscription.dateFrom<=?) AND (subscription.dateTo IS NULL OR subscription.dateTo>=?)");
        if (free) {
            // This is an overlap test: placeholder 4 gets the requested addressTo and 5 gets
            // addressFrom, so a stored range [a,b] joins when a <= requested end and b >=
            // requested start.
            sb.append(" AND (subscription.addressFrom IS NULL OR subscription.addressFrom<=?) AND (subscription.addressTo IS NULL OR subscription.addressTo>=?)");
        } else {
            // Exact match: placeholder 4 takes addressFrom and 5 takes addressTo.
            sb.append(" AND (subscription.addressFrom=?) AND (subscription.addressTo=?)");
        }

        // "true" lets every optional filter that follows begin with AND.
        sb.append(" WHERE true");

        if (ipResourceCategoryIds != null && ipResourceCategoryIds.size() > 0) {
            // Category ids, subscriberId and ipResourceId are inlined as text, so they add no
            // placeholders and the indices bound below stay fixed.
            sb.append(" AND resource.categoryId IN (").append(Utils.toString(ipResourceCategoryIds)).append(")");
        }

        if (!free) {
            if (subscriberId > 0) {
                sb.append(" AND subscription.subscriberId=").append(subscriberId);
            }
        }

        if (ipResourceId > 0) {
            sb.append(" AND resource.id=").append(ipResourceId);
        }

        // Placeholders 6–8 require the resource to start by dateFrom and, unless it is open-ended,
        // to last until dateTo; a null dateTo excludes resources that have an end date.
        // Placeholders 9–10 require the resource range to contain the requested range.
        sb.append(" AND (resource.dateFrom IS NULL OR resource.dateFrom<=?) AND (resource.dateTo IS NULL OR (? IS NOT NULL AND resource.dateTo>=?))");
        sb.append(" AND (resource.addressFrom IS NULL OR resource.addressFrom<=?) AND (resource.addressTo IS NULL OR resource.addressTo>=?)");

        // Sorting by resource id keeps each resource's joined rows next to each other, which the
        // skip logic depends on.
        sb.append(" ORDER BY resource.id");

        try (PreparedStatement ps = con.prepareStatement(sb.toString())) {
            java.sql.Date dateFrom_ = TimeUtils.convertDateToSqlDate(dateFrom);
            java.sql.Date dateTo_ = TimeUtils.convertDateToSqlDate(dateTo);
            ps.setDate(1, dateTo_);
            ps.setDate(2, dateTo_);
            ps.setDate(3, dateFrom_);
            if (free) {
                ps.setBlob(4, new ByteArrayInputStream(addressTo));
                ps.setBlob(5, new ByteArrayInputStream(addressFrom));
            } else {
                ps.setBlob(4, new ByteArrayInputStream(addressFrom));
                ps.setBlob(5, new ByteArrayInputStream(addressTo));
            }
            ps.setDate(6, dateFrom_);
            ps.setDate(7, dateTo_);

            ps.setDate(8, dateTo_);
            ps.setBlob(9, new ByteArrayInputStream(addressFrom));
            ps.setBlob(10, new ByteArrayInputStream(addressTo));

            // currentIpResourceId tracks the resource whose rows are being read, and skip marks it
            // as taken by another subscriber so its remaining rows are passed over.
            int currentIpResourceId = -1;
            boolean skip = false;

            IpResourceDao ipResourceDao = new IpResourceDao(con, moduleId);
            Map<IpResource, List<IpResourceSubscription>> map = new HashMap<>();
            String conflictsubscriberTitle = null;
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    int oldIpResourceId = rs.getInt("resource.id");
                    // Reaching a new resource id resets skip.
                    if (currentIpResourceId != oldIpResourceId) {
                        currentIpResourceId = oldIpResourceId;
                        skip = false;
                    } else {
                        if (skip) {
                            continue;
                        }
                    }
                    IpResource resource = ipResourceDao.getIpResourceFromRS("resource.", rs);
                    List<IpResourceSubscription> list = map.get(currentIpResourceId);
                    if (list == null) {
                        map.put(resource, list = new ArrayList<>());
                    }
                    int id = rs.getInt("subscription.id");
                    // A LEFT JOIN row without a subscription has NULL columns that read as id 0,
                    // so the resource stays with no subscription listed.
                    if (id != 0) {
                        // The caller's own subscription is kept. Any other subscriber's
                        // subscription makes the whole resource unusable and records that
                        // subscriber's title.
                        if (subscriberId == rs.getInt("subscription.subscriberId")) {
                            list.add(getSubscriptionFromRS("subscription.", rs));
                        } else {
                            // ресурс занят другим подписчиком - исключаем его целиком
                            conflictsubscriberTitle = rs.getString("subscription.subscriberTitle");
                            map.remove(resource);
                            skip = true;
                        }
                    }
                }
            }

            // Returns on the first entry; when several resources qualify, HashMap iteration order
            // decides which one.
            for (Map.Entry<IpResource, List<IpResourceSubscription>> e : map.entrySet()) {
                List<IpResourceSubscription> list = e.getValue();
                return new Object[]{e.getKey(), list.size() > 0 ? list.get(0) : null};
            }

            // The conflict is reported only in free mode and only when no resource survived, and
            // it names the last conflicting row. For example, if the only covering resource holds
            // an overlapping subscription of subscriber 7 and the caller is subscriber 3, the
            // resource is removed and the exception gives subscriber 7's title.
            if (free && conflictsubscriberTitle != null) {
                throw new BGRuntimeException("Данный диапазон ip пересекается с подписчиком: " + conflictsubscriberTitle);
            }

        }
        return null;
    }

    /**
     * Static twin of getSubscriptionFromRS with the "subscription." prefix fixed, usable without
     * an instance.
     */
    protected static IpResourceSubscription getSubscriptionFromRS(ResultSet rs) throws SQLException {
        return new IpResourceSubscription()
                .setId(rs.getInt("subscription.id"))
                .setIpResourseId(rs.getInt("subscription.ipResourceId"))
                .setAddressFrom(rs.getBytes("subscription.addressFrom"))
                .setAddressTo(rs.getBytes("subscription.addressTo"))
                .setDateFrom(TimeUtils.convertSqlDateToDate(rs.getDate("subscription.dateFrom")))
                .setDateTo(TimeUtils.convertSqlDateToDate(rs.getDate("subscription.dateTo")))
                .setSubscriberId(rs.getInt("subscription.subscriberId"))
                .setSubscriberTitle(rs.getString("subscription.subscriberTitle"))
        ;
    }

}
