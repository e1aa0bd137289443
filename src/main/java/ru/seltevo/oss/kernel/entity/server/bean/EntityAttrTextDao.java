/*
 * Maps a text attribute to a single string column, named by the support's default value column.
 * The value is written at the index the base insert passes and read back from that same column.
 */
package ru.seltevo.oss.kernel.entity.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrText;

/**
 * Текстовые значения.
 */
public class EntityAttrTextDao
    extends EntityAttrValueDao<EntityAttrText>
{
    public EntityAttrTextDao( Connection con, EntityAttrDaoSupport support, String table )
    {
        super( con, support, table );
    }

    @Override
    protected String[] valueColumns()
    {
        return new String[] { support.defaultValueName() };
    }

    @Override
    protected void setValues( PreparedStatement ps, int index, EntityAttrText attr )
        throws SQLException
    {
        // When called from the base insert, index is 3, because the entity and attribute
        // parameters come first.
        ps.setString( index, attr.getValue() );
    }

    @Override
    protected EntityAttrText getFromRS( ResultSet rs, int entityId, int entitySpecAttrId )
        throws SQLException
    {
        return new EntityAttrText( entityId, entitySpecAttrId, rs.getString( support.defaultValueName() ) );
    }
}
