/*
 * Stores VLAN ranges in inv_vlan_resource, each with a title, a vlanFrom–vlanTo span, an optional
 * validity period, a comment and a category id. updateImpl checks the range before saving. The
 * list overloads filter by one category, by a set of categories, or by a set plus dates, and each
 * passes "id" with its filter.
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
import ru.seltevo.oss.systems.inventory.resource.common.bean.VlanResource;

public class VlanResourceDao
        extends AbstractIdDao<VlanResource>
{
    public VlanResourceDao( Connection con, int moduleId )
    {
        super(con, "inv_vlan_resource", moduleId );
    }

    @Override
    protected VlanResource getFromRS( ResultSet rs )
            throws SQLException
    {
        VlanResource result = new VlanResource();
        result.setId( rs.getInt( "id" ) );
        result.setTitle( rs.getString( "title" ) );
        result.setVlanFrom( rs.getInt( "vlanFrom" ) );
        result.setVlanTo( rs.getInt( "vlanTo" ) );
        result.setDateFrom(rs.getDate( "dateFrom" ) );
        result.setDateTo( rs.getDate( "dateTo" ) );
        result.setComment( rs.getString( "comment" ) );
        result.setCategoryId( rs.getInt( "categoryId" ) );
        return result;
    }

    @Override
    protected void updateImpl( VlanResource vlanResource )
            throws SQLException
    {
        // Both bounds must be non-negative and vlanTo must not be below vlanFrom, so 100–100
        // passes and 100–99 throws BGRuntimeException. A blank title is also rejected, and no SQL
        // runs when a check fails.
        if (vlanResource.getVlanTo() < 0
                || vlanResource.getVlanFrom() < 0
                || vlanResource.getVlanTo() < vlanResource.getVlanFrom()
                || Utils.isBlankString( vlanResource.getTitle() )) {
            throw new BGRuntimeException();
        }

        // Binding order below follows this fields list one to one.
        List<String> fields = Arrays.asList("title", "vlanFrom", "vlanTo", "dateFrom", "dateTo", "comment", "categoryId");
        try (PreparedStatement ps = prepareStatement(vlanResource, fields)) {
            int index = 1;
            ps.setString(index++, vlanResource.getTitle());
            ps.setInt(index++, vlanResource.getVlanFrom());
            ps.setInt(index++, vlanResource.getVlanTo());
            ps.setDate(index++, TimeUtils.convertDateToSqlDate(vlanResource.getDateFrom()));
            ps.setDate(index++, TimeUtils.convertDateToSqlDate(vlanResource.getDateTo()));
            ps.setString(index++, vlanResource.getComment());
            ps.setInt(index++, vlanResource.getCategoryId());
            executeUpdate(vlanResource, index, ps);
        }
    }

    @Override
    public List<VlanResource> list()
            throws SQLException
    {
        // A null filter with "id" loads every row.
        return list( null, "id");
    }

    public List<VlanResource> list( int categoryId )
            throws SQLException
    {
        return list( "categoryId=?", "id", categoryId );
    }

    public List<VlanResource> list( Set<Integer> categoryIds )
            throws SQLException
    {
        // An empty set returns an empty list at once, so no IN clause with nothing in it is built;
        // a null set fails on size().
        if( categoryIds.size() == 0 )
            return new ArrayList<>();

        return list( "categoryId IN (" + Utils.toString( categoryIds ) + ")",
                "id" );
    }

    public List<VlanResource> list( Set<Integer> categoryIds, Date dateFrom, Date dateTo )
            throws SQLException
    {
        if( categoryIds.size() == 0 )
            return new ArrayList<>();

        String filter = "categoryId IN (" + Utils.toString( categoryIds ) + ") ";

        // Unlike the phone subscription finders, a null date drops its condition here, and the
        // test is containment rather than overlap: a row must start by dateFrom and end no earlier
        // than dateTo. For a window from day 1 to day 31 of a month, a row from day 10 with no end
        // is excluded.
        if( dateFrom != null )
            filter += " AND (dateFrom is NULL or dateFrom <= ?)";
        if( dateTo != null)
            filter += " AND (dateTo is NULL or dateTo >= ?)";

        // The branches pass exactly the dates whose placeholders were added, always dateFrom
        // before dateTo, so the parameters line up with the filter text.
        if( dateFrom == null && dateTo == null ) {
            return list(filter, "id");
        } else if( dateFrom != null && dateTo == null ) {
            return list(filter, "id", dateFrom);
        } else if( dateFrom == null && dateTo != null ) {
            return list(filter, "id", dateTo );
        } else {
            return list(filter, "id", dateFrom, dateTo);
        }
    }
}
