/*
 * Stores a servicing-staff attribute as one table row per group and user pair, and rebuilds it as
 * a map from group id to a list of user ids. Reading relies on the base class having already moved
 * the cursor to the first matching row. Writing replaces the base single-row insert with one
 * insert per user, while update, delete and history logging still come from the base class.
 */
package ru.seltevo.oss.kernel.entity.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrServicingPerson;

/**
 * Обслуживающий персонал: строка на пару (группа, пользователь).
 */
public class EntityAttrServicingPersonDao
    extends EntityAttrValueDao<EntityAttrServicingPerson>
{
    public EntityAttrServicingPersonDao( Connection con, EntityAttrDaoSupport support, String table )
    {
        super( con, support, table );
    }

    @Override
    protected String[] valueColumns()
    {
        // Names the two value columns stored next to the entity and attribute columns.
        return new String[] { "groupId", "userId" };
    }

    @Override
    protected void setValues( PreparedStatement ps, int index, EntityAttrServicingPerson attr )
        throws SQLException
    {
        // строки вставляются по одной на пользователя в insert
        throw new IllegalStateException();
    }

    @Override
    protected EntityAttrServicingPerson getFromRS( ResultSet rs, int entityId, int entitySpecAttrId )
        throws SQLException
    {
        HashMap<Integer, List<Integer>> value = new HashMap<>();
        // This is a do-while because the caller has already called rs.next() and the cursor sits
        // on the first row; each remaining row for the pair is consumed. Rows (1,10), (1,11),
        // (2,10) give {1=[10, 11], 2=[10]}.
        do
        {
            value.computeIfAbsent( rs.getInt( "groupId" ), k -> new ArrayList<>() ).add( rs.getInt( "userId" ) );
        }
        while( rs.next() );
        return new EntityAttrServicingPerson( entityId, entitySpecAttrId, value );
    }

    @Override
    public void insert( int entityId, EntityAttr attr )
        throws SQLException
    {
        String query = "INSERT INTO " + table + " SET " + support.idName() + "=?, " + support.typeName() + "=?, groupId=?, userId=?";
        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            // An empty map inserts no rows, so a later read returns null. One statement is reused,
            // and all four parameters are rebound for each user.
            for( Map.Entry<Integer, List<Integer>> e : ((EntityAttrServicingPerson)attr).getValue().entrySet() )
            {
                for( Integer userId : e.getValue() )
                {
                    ps.setInt( 1, entityId );
                    ps.setInt( 2, attr.getEntitySpecAttrId() );
                    ps.setInt( 3, e.getKey() );
                    ps.setInt( 4, userId );
                    ps.executeUpdate();
                }
            }
        }
    }
}
