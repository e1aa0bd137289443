/*
 * Stores the chosen list item id in the value column. Reads join the values table chosen by the
 * support to add the item's title, and history rows carry both the id and the title.
 */
package ru.seltevo.oss.kernel.entity.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrList;

/**
 * Значения-списки: id элемента; название берётся из таблицы значений списков.
 */
public class EntityAttrListDao
    extends EntityAttrValueDao<EntityAttrList>
{
    /**
     * The table of item ids and titles, taken from the support's listValuesTable.
     */
    private final String valuesTable;

    public EntityAttrListDao( Connection con, EntityAttrDaoSupport support, String table, String valuesTable )
    {
        super( con, support, table );
        this.valuesTable = valuesTable;
    }

    @Override
    protected String selectQuery()
    {
        // LEFT JOIN keeps the value even if its item is gone from the values table; the title then
        // reads as null.
        return "SELECT a." + support.defaultValueName() + ", v.title FROM " + table + " AS a LEFT JOIN " + valuesTable + " AS v ON v.id=a." + support.defaultValueName()
               + " WHERE a." + support.idName() + "=? AND a." + support.typeName() + "=?";
    }

    @Override
    protected String[] valueColumns()
    {
        return new String[] { support.defaultValueName() };
    }

    @Override
    protected void setValues( PreparedStatement ps, int index, EntityAttrList attr )
        throws SQLException
    {
        ps.setInt( index, attr.getValue() );
    }

    @Override
    protected String[] logColumns()
    {
        return new String[] { support.defaultValueName(), "title" };
    }

    @Override
    protected String[] logValues( EntityAttrList attr )
    {
        // Must line up with logColumns: the id as text first, then the title held by the bean.
        return new String[] { String.valueOf( attr.getValue() ), attr.getTitle() };
    }

    @Override
    protected EntityAttrList getFromRS( ResultSet rs, int entityId, int entitySpecAttrId )
        throws SQLException
    {
        // Positional reads follow the column order of selectQuery.
        return new EntityAttrList( entityId, entitySpecAttrId, rs.getInt( 1 ), rs.getString( 2 ) );
    }
}
