/*
 * Stores a contract id in the value column. Reads join the contract table so the bean also carries
 * that contract's title.
 */
package ru.seltevo.oss.kernel.entity.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrContract;

/**
 * Ссылки на договор: id договора; название - номер договора.
 */
public class EntityAttrContractDao
    extends EntityAttrValueDao<EntityAttrContract>
{
    public EntityAttrContractDao( Connection con, EntityAttrDaoSupport support, String table )
    {
        super( con, support, table );
    }

    @Override
    protected String selectQuery()
    {
        // LEFT JOIN keeps the row when no contract has that id; the title then reads as null.
        return "SELECT a." + support.defaultValueName() + ", c.title FROM " + table + " AS a LEFT JOIN contract AS c ON c.id=a." + support.defaultValueName()
               + " WHERE a." + support.idName() + "=? AND a." + support.typeName() + "=?";
    }

    @Override
    protected String[] valueColumns()
    {
        return new String[] { support.defaultValueName() };
    }

    @Override
    protected void setValues( PreparedStatement ps, int index, EntityAttrContract attr )
        throws SQLException
    {
        ps.setInt( index, attr.getValue() );
    }

    @Override
    protected String[] logValues( EntityAttrContract attr )
    {
        // History values hold only the id, as text.
        return new String[] { String.valueOf( attr.getValue() ) };
    }

    @Override
    protected EntityAttrContract getFromRS( ResultSet rs, int entityId, int entitySpecAttrId )
        throws SQLException
    {
        // Columns are read by position, so this must follow the select order in selectQuery: value
        // first, title second.
        return new EntityAttrContract( entityId, entitySpecAttrId, rs.getInt( 1 ), rs.getString( 2 ) );
    }
}
