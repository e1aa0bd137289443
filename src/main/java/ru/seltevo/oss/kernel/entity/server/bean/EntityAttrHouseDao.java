/*
 * Stores a house reference as its id in the support's value column, and rebuilds the bean from
 * that id alone.
 */
package ru.seltevo.oss.kernel.entity.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrHouse;

/**
 * Ссылки на дом адресного справочника.
 */
public class EntityAttrHouseDao
    extends EntityAttrValueDao<EntityAttrHouse>
{
    public EntityAttrHouseDao( Connection con, EntityAttrDaoSupport support, String table )
    {
        super( con, support, table );
    }

    @Override
    protected String[] valueColumns()
    {
        return new String[] { support.defaultValueName() };
    }

    @Override
    protected void setValues( PreparedStatement ps, int index, EntityAttrHouse attr )
        throws SQLException
    {
        // Only the house id is written; unlike the address DAO, no address text is stored here.
        ps.setInt( index, attr.getHouseId() );
    }

    @Override
    protected EntityAttrHouse getFromRS( ResultSet rs, int entityId, int entitySpecAttrId )
        throws SQLException
    {
        // getInt returns 0 for SQL NULL, so a missing value reads back as house id 0.
        return new EntityAttrHouse( entityId, entitySpecAttrId, rs.getInt( support.defaultValueName() ) );
    }
}
