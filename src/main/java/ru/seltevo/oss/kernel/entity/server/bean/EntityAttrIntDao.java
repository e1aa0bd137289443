/*
 * Stores integer values in the support's single value column, using setInt and getInt.
 */
package ru.seltevo.oss.kernel.entity.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrInt;

/**
 * Целочисленные значения.
 */
public class EntityAttrIntDao
    extends EntityAttrValueDao<EntityAttrInt>
{
    public EntityAttrIntDao( Connection con, EntityAttrDaoSupport support, String table )
    {
        super( con, support, table );
    }

    @Override
    protected String[] valueColumns()
    {
        return new String[] { support.defaultValueName() };
    }

    @Override
    protected void setValues( PreparedStatement ps, int index, EntityAttrInt attr )
        throws SQLException
    {
        // There is one value, so only the given index is bound.
        ps.setInt( index, attr.getValue() );
    }

    @Override
    protected EntityAttrInt getFromRS( ResultSet rs, int entityId, int entitySpecAttrId )
        throws SQLException
    {
        // getInt returns SQL NULL as 0, so it cannot be told apart from a stored zero.
        return new EntityAttrInt( entityId, entitySpecAttrId, rs.getInt( support.defaultValueName() ) );
    }
}
