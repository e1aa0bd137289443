/*
 * Stores flag values in the support's single value column (value, or val for contract parameters),
 * writing with setBoolean and reading with getBoolean.
 */
package ru.seltevo.oss.kernel.entity.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrBoolean;

/**
 * Значения-флаги.
 */
public class EntityAttrBooleanDao
    extends EntityAttrValueDao<EntityAttrBoolean>
{
    public EntityAttrBooleanDao( Connection con, EntityAttrDaoSupport support, String table )
    {
        super( con, support, table );
    }

    @Override
    protected String[] valueColumns()
    {
        return new String[] { support.defaultValueName() };
    }

    @Override
    protected void setValues( PreparedStatement ps, int index, EntityAttrBoolean attr )
        throws SQLException
    {
        // There is only one column, so only index itself is bound.
        ps.setBoolean( index, attr.getValue() );
    }

    @Override
    protected EntityAttrBoolean getFromRS( ResultSet rs, int entityId, int entitySpecAttrId )
        throws SQLException
    {
        // getBoolean yields false for SQL NULL, so a missing value reads back as false.
        return new EntityAttrBoolean( entityId, entitySpecAttrId, rs.getBoolean( support.defaultValueName() ) );
    }
}
