/*
 * Manages phone-number ranges (phoneFrom to phoneTo) with an optional validity period, a comment
 * and a category, in inv_phone_resource. updateImpl validates the range before binding, and the
 * list overloads filter by category, date or period. importData parses tab-separated text into new
 * resources and saves them one by one through update.
 */
package ru.seltevo.oss.systems.inventory.resource.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGRuntimeException;
import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.oss.systems.inventory.resource.common.bean.PhoneResource;

/**
 * Номерной ресурс.
 */
public class PhoneResourceDao
    extends AbstractIdDao<PhoneResource>
{
    public PhoneResourceDao(Connection con, int moduleId)
    {
        super(con, "inv_phone_resource", moduleId);
    }

    @Override
    protected PhoneResource getFromRS(ResultSet rs) throws SQLException
    {
        // getLong and getInt give 0 for NULL columns, and dates are kept as the java.sql.Date
        // objects the driver returns.
        PhoneResource result = new PhoneResource(rs.getInt("id"));
        result
            .setPhoneFrom(rs.getLong("phoneFrom"))
            .setPhoneTo(rs.getLong("phoneTo"))
            .setDateFrom(rs.getDate("dateFrom"))
            .setDateTo(rs.getDate("dateTo"))
            .setComment(rs.getString("comment"))
            .setCategoryId(rs.getInt("categoryId"));

        return result;
    }

    @Override
    protected void updateImpl(PhoneResource phoneResource) throws SQLException
    {
        // Both ends must be non-negative and phoneTo must not be below phoneFrom: phoneFrom equal
        // to phoneTo is a single number, while 200..100 throws.
        if(phoneResource.getPhoneTo() < 0
            || phoneResource.getPhoneFrom() < 0
            || phoneResource.getPhoneTo() < phoneResource.getPhoneFrom())
            throw new BGRuntimeException();
        // These names must stay in the same order as the setter calls below, since parameters are
        // bound by position.
        List<String> fields = Arrays.asList(
            "phoneFrom", "phoneTo", "dateFrom", "dateTo", "comment", "categoryId");
        try(PreparedStatement ps = prepareStatement(phoneResource, fields))
        {
            int index = 1;
            ps.setLong(index++, phoneResource.getPhoneFrom());
            ps.setLong(index++, phoneResource.getPhoneTo());

            ps.setDate(index++, TimeUtils.convertDateToSqlDate(phoneResource.getDateFrom()));
            ps.setDate(index++, TimeUtils.convertDateToSqlDate(phoneResource.getDateTo()));
            ps.setString(index++, phoneResource.getComment());
            ps.setInt(index++, phoneResource.getCategoryId());

            executeUpdate(phoneResource, index, ps);
        }
    }

    @Override
    public List<PhoneResource> list() throws SQLException
    {
        return list(null, "id");
    }

    public List<PhoneResource> list(int categoryId) throws SQLException
    {
        return list("categoryId=?", "phoneFrom", categoryId);
    }

    /**
     * Returns resources in force on the given day: started on or before it and not ended before
     * it, with NULL dates counting as open. A null date leaves only rows whose two dates are both
     * NULL.
     */
    public List<PhoneResource> list(int categoryId, Date date) throws SQLException
    {
        return list(
            "categoryId=? and (dateFrom IS NULL OR dateFrom <= ?) and ( dateTo IS NULL OR dateTo >= ? ) ", "id",
            categoryId, date, date);
    }

    /**
     * Not an overlap test: a resource matches only if it covers the whole period, starting by
     * dateFrom and lasting until dateTo. For example, a resource for days 1..30 matches the period
     * 5..10, but one for days 6..30 does not.
     */
    public List<PhoneResource> list(Date dateFrom, Date dateTo) throws SQLException
    {
        return list(
            "(dateFrom IS NULL OR dateFrom <= ?) and ( dateTo IS NULL OR dateTo >= ? ) ", "id",
            dateFrom, dateTo);
    }

    public List<PhoneResource> list(Set<Integer> categoryIds) throws SQLException
    {
        // A null or empty set returns an empty list without running a query; the ids are inlined
        // into the IN clause.
        if(categoryIds != null && categoryIds.size() != 0)
            return list("categoryId IN (" + Utils.toString(categoryIds) + ")", "id");
        else
            return new ArrayList<PhoneResource>();
    }

    public void importData(int categoryId, String importData) throws SQLException
    {
        // Both checks run before any line is parsed, and categoryId must be 1 or more.
        if(importData == null)
            throw new BGRuntimeException("importData is null!!!");
        if(categoryId < 1)
            throw new BGRuntimeException("categoryId not set!!!");

        // Each line is one resource. Missing trailing columns default to 0 for numbers, null for
        // dates and an empty comment, so a line holding only 100 and 199 separated by a tab gives
        // the range 100..199 with no dates.
        String[] lines = importData.split("\n");

        for(int i = 0; i < lines.length; i++)
        {
            String line = lines[i];

            // формат строки: phoneFrom \t phoneTo \t dateFrom \t dateTo \t comment
            String[] resourceData = line.split("\t");
            PhoneResource phoneResource = new PhoneResource()
                .setCategoryId(categoryId)
                .setPhoneFrom(resourceData.length > 0 ? Utils.parseLong(resourceData[0]) : 0)
                .setPhoneTo(resourceData.length > 1 ? Utils.parseLong(resourceData[1]) : 0)
                .setDateFrom(resourceData.length > 2 ? TimeUtils.parseDate(resourceData[2],"dd.MM.yyyy") : null)
                .setDateTo(resourceData.length > 3 ? TimeUtils.parseDate(resourceData[3],"dd.MM.yyyy") : null)
                .setComment(resourceData.length > 4 ? resourceData[4] : "")
                ;

            // Each line is saved as soon as it is parsed, so a line that updateImpl rejects, such
            // as 199 followed by 100, throws and stops the import after the earlier lines were
            // already sent to the database.
            update(phoneResource);
        }
    }

}
