/*
 * Writes a product for a contract through ProductDao on a live JDBC connection. It checks that the
 * product is read back only under its own contract, that it shows in the list of products in
 * effect now, and that deleting its spec is refused. All of this runs in one transaction that is
 * rolled back. A second test checks how ProductSpecActivationMode splits a mode number.
 */
package ru.seltevo.oss.systems.inventory.product.server.bean;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Date;

import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.oss.systems.inventory.product.common.bean.Product;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductSpecActivationMode;

/**
 * Продукты договора: запись, чтение только своим договором, список действующих, запрет удаления спецификации.
 */
public class ProductDaoTest
{
    @Test
    public void productOfContract()
        throws Exception
    {
        // URL, user and password come from system properties db.url, db.user and db.pswd, with
        // local defaults when they are unset.
        try( Connection con = DriverManager.getConnection( System.getProperty( "db.url", "jdbc:mariadb://127.0.0.1:3306/billing" ),
                                                           System.getProperty( "db.user", "root" ), System.getProperty( "db.pswd", "" ) ) )
        {
            // With autocommit off, the rollback in finally discards every row written, even when
            // an assertion fails.
            con.setAutoCommit( false );
            try
            {
                ProductDao dao = new ProductDao( con );
                Date now = new Date();
                Product product = new Product().setContractId( 900001 ).setProductSpecId( 900002 ).setTimeFrom( now );
                dao.update( product );

                // The gets below use product.getId(), so they rely on update having given the
                // product its id.
                assertEquals( 900002, dao.get( 900001, product.getId() ).getProductSpecId() );
                // The same product id under contract 900003 gives null.
                assertNull( dao.get( 900003, product.getId() ) );
                assertEquals( 1, dao.list( -1, 900001, 0, true, null, null, now, null, false ).size() );
                // Spec 900002 now has a product, so deleting it must throw.
                assertThrows( BGMessageException.class, () -> dao.checkProductSpecDelete( 900002 ) );
            }
            finally
            {
                con.rollback();
            }
        }
    }

    @Test
    public void periodMode()
    {
        // The expected array is the digits of 521 in order.
        assertArrayEquals( new int[] { 5, 2, 1 }, ProductSpecActivationMode.mode( 521 ) );
    }
}
