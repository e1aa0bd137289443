/*
 * Stores phone contacts twice: the whole list as one toString string in the value column of table,
 * and one row per contact with position, number and comment in itemTable. Reads use only
 * itemTable, in position order, so this DAO never reads the string copy back. insert writes the
 * string row and then the items; deleteValue removes the items before the base row. check is a
 * static validator for the contact list.
 */
package ru.seltevo.oss.kernel.entity.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.oss.kernel.entity.common.bean.AbstractSpecAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrPhone;

/**
 * Телефоны: в table - список одной строкой, в itemTable - по строке на телефон (по ней идёт поиск).
 */
public class EntityAttrPhoneDao
    extends EntityAttrValueDao<EntityAttrPhone>
{
    final String itemTable;

    public EntityAttrPhoneDao( Connection con, EntityAttrDaoSupport support, String table, String itemTable )
    {
        super( con, support, table );
        this.itemTable = itemTable;
    }

    /**
     * Номер - только цифры, возможно с ведущим "+".
     *
     * @param requireContact пустой список телефонов - ошибка.
     */
    public static void check( EntityAttrPhone attr, boolean requireContact )
        throws BGMessageException
    {
        // Only the empty-list case depends on requireContact; when it is false, an empty list
        // passes.
        if( requireContact && attr.getContactList().isEmpty() )
        {
            throw new BGMessageException( "Не указан телефон" );
        }
        for( EntityAttrPhone.PhoneContact contact : attr.getContactList() )
        {
            // Null is rejected before matches is called, so matches never sees null.
            // "+74951234567" passes; "8 495 123" fails because of its spaces, and "" fails because
            // at least one digit is required.
            if( contact.getPhone() == null || !contact.getPhone().matches( "^\\+?\\d+$" ) )
            {
                throw new BGMessageException( "Неверный номер телефона: " + contact.getPhone() );
            }
        }
    }

    @Override
    protected String selectQuery()
    {
        return "SELECT phone, comment FROM " + itemTable + " WHERE " + support.idName() + "=? AND " + support.typeName() + "=? ORDER BY pos";
    }

    @Override
    protected String[] valueColumns()
    {
        // A fixed column name, not the support's default value column.
        return new String[] { "value" };
    }

    @Override
    protected void setValues( PreparedStatement ps, int index, EntityAttrPhone attr )
        throws SQLException
    {
        ps.setString( index, attr.toString() );
    }

    @Override
    protected EntityAttrPhone getFromRS( ResultSet rs, int entityId, int entitySpecAttrId )
        throws SQLException
    {
        // The cursor must already be on the first row; each remaining row adds one contact.
        EntityAttrPhone result = new EntityAttrPhone( entityId, entitySpecAttrId );
        do
        {
            result.addContact( rs.getString( 1 ), rs.getString( 2 ) );
        }
        while( rs.next() );
        return result;
    }

    @Override
    public void insert( int entityId, EntityAttr attr )
        throws SQLException
    {
        // The base insert writes the list string to table before the per-contact rows are added.
        super.insert( entityId, attr );
        String query = "INSERT INTO " + itemTable + " SET " + support.idName() + "=?, " + support.typeName() + "=?, pos=?, phone=?, comment=?";
        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            int pos = 0;
            for( EntityAttrPhone.PhoneContact contact : ((EntityAttrPhone)attr).getContactList() )
            {
                ps.setInt( 1, entityId );
                ps.setInt( 2, attr.getEntitySpecAttrId() );
                // Pre-increment numbers positions from 1 in list order; three contacts get pos 1,
                // 2 and 3, and selectQuery reads them back in that order.
                ps.setInt( 3, ++pos );
                ps.setString( 4, contact.getPhone() );
                ps.setString( 5, contact.getComment() );
                ps.executeUpdate();
            }
        }
    }

    @Override
    protected boolean deleteValue( int entityId, AbstractSpecAttr specAttr )
        throws SQLException
    {
        // Item rows are deleted first, then the base row; the returned flag comes only from the
        // base delete.
        try( PreparedStatement ps = con.prepareStatement( "DELETE FROM " + itemTable + " WHERE " + support.idName() + "=? AND " + support.typeName() + "=?" ) )
        {
            ps.setInt( 1, entityId );
            ps.setInt( 2, specAttr.getId() );
            ps.executeUpdate();
        }
        return super.deleteValue( entityId, specAttr );
    }
}
