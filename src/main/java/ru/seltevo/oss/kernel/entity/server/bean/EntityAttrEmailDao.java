/*
 * Keeps an e-mail list as one string in a fixed email column, written with toString and read back
 * with EntityAttrEmail.parse.
 */
package ru.seltevo.oss.kernel.entity.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrEmail;

/**
 * Адреса e-mail: список хранится строкой "Имя &lt;адрес&gt;, адрес" в столбце email.
 */
public class EntityAttrEmailDao
    extends EntityAttrValueDao<EntityAttrEmail>
{
    public EntityAttrEmailDao( Connection con, EntityAttrDaoSupport support, String table )
    {
        super( con, support, table );
    }

    @Override
    protected String[] valueColumns()
    {
        // This column name is fixed and does not come from the support, unlike most single-value
        // DAOs.
        return new String[] { "email" };
    }

    @Override
    protected void setValues( PreparedStatement ps, int index, EntityAttrEmail attr )
        throws SQLException
    {
        // The round trip works only if parse accepts exactly what toString produces.
        ps.setString( index, attr.toString() );
    }

    @Override
    protected EntityAttrEmail getFromRS( ResultSet rs, int entityId, int entitySpecAttrId )
        throws SQLException
    {
        return EntityAttrEmail.parse( entityId, entitySpecAttrId, rs.getString( "email" ) );
    }
}
