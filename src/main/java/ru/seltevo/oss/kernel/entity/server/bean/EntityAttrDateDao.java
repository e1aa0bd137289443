/*
 * Stores date values in the support's value column. TimeUtils converts between the bean's date and
 * java.sql.Date on write and on read.
 */
package ru.seltevo.oss.kernel.entity.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import ru.seltevo.common.TimeUtils;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrDate;

/**
 * Значения-даты.
 */
public class EntityAttrDateDao
    extends EntityAttrValueDao<EntityAttrDate>
{
    public EntityAttrDateDao( Connection con, EntityAttrDaoSupport support, String table )
    {
        super( con, support, table );
    }

    @Override
    protected String[] valueColumns()
    {
        // There is one column, so setValues binds a single parameter at index.
        return new String[] { support.defaultValueName() };
    }

    @Override
    protected void setValues( PreparedStatement ps, int index, EntityAttrDate attr )
        throws SQLException
    {
        ps.setDate( index, TimeUtils.convertDateToSqlDate( attr.getValue() ) );
    }

    @Override
    protected EntityAttrDate getFromRS( ResultSet rs, int entityId, int entitySpecAttrId )
        throws SQLException
    {
        // The SQL date is converted back to the bean's date type before the bean is built.
        return new EntityAttrDate( entityId, entitySpecAttrId, TimeUtils.convertSqlDateToDate( rs.getDate( support.defaultValueName() ) ) );
    }
}
