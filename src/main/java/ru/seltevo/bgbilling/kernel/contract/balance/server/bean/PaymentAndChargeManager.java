/*
 * Reads and updates payment or charge type rows in the table the caller names, and arranges them
 * as a tree. getTree loads the types through list, then addChild attaches each type under the item
 * whose id equals its parent id, starting from a root item that is built in memory.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import ru.seltevo.bgbilling.common.dao.AbstractDao;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.PaymentType;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.PaymentTypeItem;

/**
 * Менеджер записи и обработки типов списаний и платежей
 */
@Deprecated
public class PaymentAndChargeManager
    extends AbstractDao<PaymentType>
{
    public static final String TYPE_CHARGE_TABLE = "contract_charge_types";
    public static final String TYPE_PAYMENT_TABLE = "contract_payment_types";

    /**
     * Объект менеджера записи и обработки типов
     *
     * @param con
     * @param type - типа TYPE_CHARGE_TABLE  или TYPE_PAYMENT_TABLE
     */
    public PaymentAndChargeManager( Connection con, String type )
    {
        // type becomes the table name; TYPE_CHARGE_TABLE and TYPE_PAYMENT_TABLE are the two values
        // it is meant to take.
        super( con, type );
    }

    @Override
    protected void updateImpl( PaymentType paymentType ) throws SQLException
    {
        // Метод выполняет только UPDATE
        String query = "UPDATE " + tableName + " SET title=?, type=?, flag=?, up=? WHERE id=?";
        try(PreparedStatement ps = con.prepareStatement( query ))
        {
            ps.setString( 1, paymentType.getTitle() );
            ps.setInt( 2, paymentType.getType() );
            // The editable setting is written to the flag column and read back as true for any
            // non-zero flag.
            ps.setBoolean( 3, paymentType.getEditable() );
            ps.setInt( 4, paymentType.getParentId() );
            ps.setInt( 5, paymentType.getId() );
            ps.executeUpdate();
        }
    }

    @Override
    protected PaymentType getFromRS( ResultSet rs ) throws SQLException
    {
        return new PaymentType().
            setId( rs.getInt( "id" ) ).
            setTitle( rs.getString( "title" ) ).
            setType( rs.getInt( "type" ) ).
            setEditable( rs.getInt( "flag" ) != 0 ).
            setParentId( rs.getInt( "up" ) );
    }

    public List<PaymentType> list( int editable ) throws SQLException
    {
        List<PaymentType> result;

        // A negative argument lists every type; 0 or another value keeps only types whose flag
        // equals it.
        if( editable < 0 )
        {
            result = list( null, null );
        }
        else
        {
            result = list( "flag=?", null, editable );
        }
        return result;
    }

    public PaymentTypeItem getTree( int editable ) throws SQLException
    {
        PaymentTypeItem rootItem = new PaymentTypeItem();
        rootItem.setTitle( "Типы" );
        rootItem.setType( 1 );
        rootItem.setEditable( true );
        // The root's own id is the parent id that top-level types must carry to be attached.
        addChild( rootItem.getId(), rootItem, list( editable ) );
        return rootItem;
    }

    /**
     * Each matching type triggers a recursive scan of the whole list; parent links must not form a
     * cycle, or the recursion never ends.
     */
    private void addChild( int up, PaymentTypeItem rootItem, List<PaymentType> list )
    {
        for( PaymentType listItem : list )
        {
            if( up == listItem.getParentId() )
            {
                PaymentTypeItem ptItem = new PaymentTypeItem( listItem );
                rootItem.addChild( ptItem );
                addChild( ptItem.getId(), ptItem, list );
                // After its subtree is built, an item of type 1 is removed again if isEmpty
                // reports true for it.
                if( ptItem.isEmpty() && ptItem.getType() == 1 )
                {
                    rootItem.removeChild( ptItem );
                }
            }
        }
    }
}
