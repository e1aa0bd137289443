/*
 * Stores a multi-select value as one row per chosen item id in the item table; titles come from
 * the values table on read. Reads gather all matching rows into one bean, sorted by title. insert
 * replaces the base DAO's single-row write with one INSERT per item.
 */
package ru.seltevo.oss.kernel.entity.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import ru.seltevo.common.model.IdTitle;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrMultiList;

/**
 * Мультисписки: строка itemTable на каждый выбранный элемент; названия - из таблицы значений списков.
 */
public class EntityAttrMultiListDao
    extends EntityAttrValueDao<EntityAttrMultiList>
{
    final String itemTable;
    private final String valuesTable;

    public EntityAttrMultiListDao( Connection con, EntityAttrDaoSupport support, String itemTable, String valuesTable )
    {
        super( con, support, itemTable );
        this.itemTable = itemTable;
        this.valuesTable = valuesTable;
    }

    @Override
    protected String selectQuery()
    {
        // Rows are sorted by title; items missing from the values table get a null title.
        return "SELECT a." + support.defaultValueName() + ", v.title FROM " + itemTable + " AS a LEFT JOIN " + valuesTable + " AS v ON v.id=a." + support.defaultValueName()
               + " WHERE a." + support.idName() + "=? AND a." + support.typeName() + "=? ORDER BY v.title";
    }

    @Override
    protected String[] valueColumns()
    {
        return new String[] { support.defaultValueName() };
    }

    @Override
    protected void setValues( PreparedStatement ps, int index, EntityAttrMultiList attr )
        throws SQLException
    {
        // строки вставляются по одной на элемент в insert
        throw new IllegalStateException();
    }

    @Override
    protected EntityAttrMultiList getFromRS( ResultSet rs, int entityId, int entitySpecAttrId )
        throws SQLException
    {
        // Expects the cursor to be on the first row already: it reads that row before calling
        // next, then drains the rest. Rows (5, A) and (7, B) become one bean with values 5:A and
        // 7:B.
        EntityAttrMultiList result = new EntityAttrMultiList( entityId, entitySpecAttrId );
        do
        {
            result.getValues().add( new IdTitle( rs.getInt( 1 ), rs.getString( 2 ) ) );
        }
        while( rs.next() );
        return result;
    }

    @Override
    public void insert( int entityId, EntityAttr attr )
        throws SQLException
    {
        // Only ids are stored, and the bean's titles are ignored. attr must be an
        // EntityAttrMultiList.
        String query = "INSERT INTO " + itemTable + " SET " + support.idName() + "=?, " + support.typeName() + "=?, " + support.defaultValueName() + "=?";
        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            // One prepared statement serves every item; an empty value list inserts no rows.
            for( IdTitle value : ((EntityAttrMultiList)attr).getValues() )
            {
                ps.setInt( 1, entityId );
                ps.setInt( 2, attr.getEntitySpecAttrId() );
                ps.setInt( 3, value.getId() );
                ps.executeUpdate();
            }
        }
    }
}
