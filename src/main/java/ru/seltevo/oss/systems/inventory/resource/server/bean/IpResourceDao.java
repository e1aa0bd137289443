/*
 * Reads and writes IP resource rows for one module: address ranges with a validity period, network
 * settings and two reservation flags, on top of the inherited id-based DAO. Row mapping goes
 * through getIpResourceFromRS, which takes a column prefix so the same mapping can read prefixed
 * columns of a wider query, and updateImpl writes the fields back in a fixed positional order.
 * Several list overloads combine optional category, id and dynamic filters with a shared date
 * clause, and getAndDelete reads a row before removing it.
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
import java.util.List;
import java.util.Set;

import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.oss.systems.inventory.resource.common.bean.IpResource;

public class IpResourceDao extends AbstractIdDao<IpResource>
{
    public IpResourceDao(Connection con, int moduleId) {
        super(con, "inv_ip_resource", moduleId);
    }

    @Override
    protected IpResource getFromRS(ResultSet rs) throws SQLException {
        // An empty prefix means the plain column names of this table.
        return getIpResourceFromRS("", rs);
    }

    public IpResource getIpResourceFromRS(String prefix, ResultSet rs) throws SQLException
    {
        // Two booleans share this byte: bit 0x1 is reserveStart and bit 0x2 is reserveEnd, so a
        // stored 3 sets both and a stored 2 sets only reserveEnd.
        byte flags = rs.getByte(prefix + "flags");

        // The setters are chained, so each returns the bean; addresses come back as raw bytes, not
        // as text.
        return new IpResource()
                .setId(rs.getInt(prefix + "id"))
                .setCategoryId(rs.getInt(prefix + "categoryId"))
                .setAddressFrom(rs.getBytes(prefix + "addressFrom"))
                .setAddressTo(rs.getBytes(prefix + "addressTo"))
                .setPrefixLength(rs.getShort(prefix + "prefixLength"))
                .setDateFrom(rs.getDate(prefix + "dateFrom"))
                .setDateTo(rs.getDate(prefix + "dateTo"))
                .setSubnetMask(rs.getString(prefix + "subnetMask"))
                .setRouter(rs.getString(prefix + "router"))
                .setDns(rs.getString(prefix + "dns"))
                .setDynamic(rs.getBoolean(prefix + "dynamic"))
                .setReserveStart((flags & 0x1) > 0)
                .setReserveEnd((flags & 0x2) > 0)
                .setConfig(rs.getString(prefix + "config"))
                .setComment(rs.getString(prefix + "comment"))
                ;
    }

    protected void updateImpl(IpResource ipResource) throws SQLException
    {
        // This list fixes the column order, and the bindings below follow it one to one, thirteen
        // parameters at indexes 1 to 13, after which executeUpdate gets index 14.
        List<String> fields = Arrays.asList(
                "categoryId",
                "addressFrom",
                "addressTo",
                "dateFrom",
                "dateTo",
                "router",
                "subnetMask",
                "dns",
                "config",
                "comment",
                "dynamic",
                "prefixLength",
                "flags"
        );
        try(PreparedStatement ps = prepareStatement(ipResource, fields))
        {
            // Inverse of the decoding in getIpResourceFromRS: reserveStart and reserveEnd both
            // true give 0x1 | 0x2 = 3.
            byte flags = 0;
            flags |= ipResource.isReserveStart() ? 0x1 : 0;
            flags |= ipResource.isReserveEnd() ? 0x2 : 0;

            int index = 1;
            ps.setInt(index++, ipResource.getCategoryId());
            // Both address byte arrays are written as blobs through in-memory streams.
            ps.setBlob(index++, new ByteArrayInputStream(ipResource.getAddressFrom()));
            ps.setBlob(index++, new ByteArrayInputStream(ipResource.getAddressTo()));
            ps.setDate(index++, TimeUtils.convertDateToSqlDate(ipResource.getDateFrom()));
            ps.setDate(index++, TimeUtils.convertDateToSqlDate(ipResource.getDateTo()));
            // Router, subnet mask, dns and config pass through Utils.maskNull, while comment below
            // is bound exactly as the bean holds it.
            ps.setString(index++, Utils.maskNull(ipResource.getRouter()));
            ps.setString(index++, Utils.maskNull(ipResource.getSubnetMask()));
            ps.setString(index++, Utils.maskNull(ipResource.getDns()));
            ps.setString(index++, Utils.maskNull(ipResource.getConfig()));
            ps.setString(index++, ipResource.getComment());
            ps.setBoolean(index++, ipResource.isDynamic());
            ps.setShort(index++, ipResource.getPrefixLength());
            ps.setByte(index++, flags);
            executeUpdate(ipResource, index, ps);
        }
    }

    /**
     * Empty or null id collections add no condition and a null dynamic leaves that column
     * unfiltered; ids are written into the SQL text through Utils.toString, while dates and the
     * dynamic flag are bound as parameters.
     */
    public List<IpResource> list(Collection<Integer> categoryIds, Collection<Integer> resourceIds, Date dateFrom, Date dateTo, Boolean dynamic) throws SQLException
    {
        List<IpResource> result = new ArrayList<IpResource>();
        StringBuilder sb = new StringBuilder(50).append("true");
        if (categoryIds != null && categoryIds.size() > 0) {
            sb.append(" AND categoryId IN (").append(Utils.toString(categoryIds)).append(")");
        }
        if (resourceIds != null && resourceIds.size() > 0) {
            sb.append(" AND id IN (").append(Utils.toString(resourceIds)).append(")");
        }

        // Each date test starts with a switch parameter: binding true there makes the clause pass
        // whatever the date, which is how a null bound is switched off. Otherwise a row matches
        // when it starts no later than dateFrom and ends no earlier than dateTo, null stored dates
        // counting as open. Example: for a request of day 10 to day 20, a row from day 5 to day 25
        // matches, a row from day 12 to day 25 does not.
        sb.append(" AND (dateFrom IS NULL OR ? OR dateFrom<=?) AND (dateTo IS NULL OR ? OR dateTo>=?) ");

        String query = " SELECT * FROM " + tableName + " WHERE " + sb.toString();
        // The dynamic test comes after the four date parameters, so it is parameter 5, matching
        // setBoolean(5) below.
        if (dynamic != null) {
            query = query + " AND dynamic = ?";
        }
        query = query + " ORDER BY id";

        try(PreparedStatement ps = con.prepareStatement(query))
        {
            java.sql.Date dateFromSql = TimeUtils.convertDateToSqlDate(dateFrom);
            java.sql.Date dateToSql = TimeUtils.convertDateToSqlDate(dateTo);
            // For a null dateFrom, parameter 1 is true and parameter 2 is bound as null, so the
            // first date clause holds for every row; the same pairing applies to dateTo with 3 and
            // 4.
            ps.setBoolean(1, dateFromSql==null);
            ps.setDate(2, dateFromSql);
            ps.setBoolean(3, dateToSql==null);
            ps.setDate(4, dateToSql);
            if (dynamic != null) {
                ps.setBoolean(5, dynamic);
            }
            try(ResultSet rs = ps.executeQuery())
            {
                while (rs.next()) {
                    result.add(getFromRS(rs));
                }
            }
        }
        return result;
    }

    /**
     * Unlike the five-argument list, categoryIds must not be null because size() is called on it,
     * and no ORDER BY is added, so row order is left to the database.
     */
    public List<IpResource> list(Set<Integer> categoryIds, Date dateFrom, Date dateTo) throws SQLException
    {
        List<IpResource> result = new ArrayList<IpResource>();
        StringBuilder sb = new StringBuilder(100);
        sb.append(" SELECT * FROM " + tableName);
        sb.append(" WHERE true ");
        if (categoryIds.size() > 0) {
            sb.append("AND categoryId IN ("+Utils.toString(categoryIds)+")");
        }
        sb.append(" AND (dateFrom IS NULL OR ? OR dateFrom<=?) AND (dateTo IS NULL OR ? OR dateTo>=?)");
        try(PreparedStatement ps = con.prepareStatement(sb.toString()))
        {
            java.sql.Date dateFromSql = TimeUtils.convertDateToSqlDate(dateFrom);
            java.sql.Date dateToSql = TimeUtils.convertDateToSqlDate(dateTo);
            ps.setBoolean(1, dateFromSql==null);
            ps.setDate(2, dateFromSql);
            ps.setBoolean(3, dateToSql==null);
            ps.setDate(4, dateToSql);
            try(ResultSet rs = ps.executeQuery())
            {
                while (rs.next()) {
                    result.add(getFromRS(rs));
                }
            }
        }
        return result;
    }

    /**
     * A categoryId of 0 or less means every category; a positive one adds categoryId=? as
     * parameter 5, after the four date parameters. Example: list(7, null, null) turns off both
     * date bounds and returns all rows of category 7 ordered by id.
     */
    public List<IpResource> list(int categoryId, Date dateFrom, Date dateTo) throws SQLException
    {

        List<IpResource> result = new ArrayList<IpResource>();
        String query = "SELECT * FROM "+tableName+" WHERE true ";
        query += "AND (dateFrom IS NULL OR ? OR dateFrom<=?) AND (dateTo IS NULL OR ? OR dateTo>=?)";
        if (categoryId>0) {
            query += " AND categoryId=?";
        }
        query += " ORDER BY id";
        try(PreparedStatement ps = con.prepareStatement(query))
        {
            java.sql.Date dateFromSql = TimeUtils.convertDateToSqlDate(dateFrom);
            java.sql.Date dateToSql = TimeUtils.convertDateToSqlDate(dateTo);
            ps.setBoolean(1, dateFromSql==null);
            ps.setDate(2, dateFromSql);
            ps.setBoolean(3, dateToSql==null);
            ps.setDate(4, dateToSql);
            if (categoryId>0) {
                ps.setInt(5, categoryId);
            }
            try(ResultSet rs = ps.executeQuery())
            {
                while (rs.next()) {
                    result.add(getFromRS(rs));
                }
            }
        }
        return result;
    }

    /**
     * The row is read first so the caller gets the removed resource back; when get returns null no
     * delete is issued and null is returned.
     */
    public IpResource getAndDelete(int id) throws SQLException {
        IpResource result = get(id);
        if (result != null) {
            delete(id);
        }
        return result;
    }

    /**
     * Delegates to the inherited list with a condition, the ordering column and the value for its
     * one parameter.
     */
    public List<IpResource> list(int categoryId) throws SQLException {
        return list("categoryId=?", "id", categoryId);
    }

    /**
     * Passes an empty condition and orders by id.
     */
    public List<IpResource> list() throws SQLException {
        return list("", "id");
    }
}
