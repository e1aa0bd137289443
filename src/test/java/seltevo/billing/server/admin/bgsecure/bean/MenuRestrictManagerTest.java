/*
 * Tests MenuRestrictManager directly on a JDBC connection with autocommit off, and each test's
 * writes are rolled back afterwards. The test stores one restriction flagged true and one flagged
 * false for user 777 and reads them back through getMenuAccessListForUser. It then checks that an
 * item never added, and an item whose restriction was deleted, both read as null.
 */
package seltevo.billing.server.admin.bgsecure.bean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Ограничения меню пользователя: скрытые пункты попадают в карту доступа, по которой сервер убирает их из меню.
 */
public class MenuRestrictManagerTest
{
    private Connection con;

    @BeforeEach
    public void open()
        throws Exception
    {
        con = DriverManager.getConnection( System.getProperty( "db.url", "jdbc:mariadb://127.0.0.1:3306/billing" ),
                                           System.getProperty( "db.user", "root" ), System.getProperty( "db.pswd", "" ) );
        // With autocommit off, all writes by the manager stay in one transaction for close to
        // discard.
        con.setAutoCommit( false );
    }

    @AfterEach
    public void close()
        throws Exception
    {
        // The rollback runs before close even when the test fails, so user 777 leaves no rows
        // behind.
        con.rollback();
        con.close();
    }

    @Test
    public void hiddenItemInAccessMap()
    {
        MenuRestrictManager manager = new MenuRestrictManager( con );
        manager.addUserMenuRestriction( 777, "admin.users", true );
        manager.addUserMenuRestriction( 777, "admin.roles", false );

        RestrictionMap map = manager.getMenuAccessListForUser( 777 );
        assertEquals( Boolean.TRUE, map.get( "admin.users" ) );
        assertEquals( Boolean.FALSE, map.get( "admin.roles" ) );
        assertNull( map.get( "contract.groups" ) );

        manager.deleteUserMenuRestriction( 777, "admin.users" );
        assertNull( manager.getMenuAccessListForUser( 777 ).get( "admin.users" ) );
    }
}
