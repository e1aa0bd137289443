/*
 * Checks the read-only user directory from ServerDirectoryFactory on a real database. Items are
 * looked up by id, missing ids give null, writes throw, and clearing the cache raises the
 * directory version by one. Each test gets a new connection that is closed afterwards.
 */
package ru.seltevo.bgbilling.kernel.directory.api.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.UserInfo;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;

/**
 * Справочник пользователей по аннотации элемента: DAO находится по имени класса, чтение идёт через кэш, запись запрещена.
 */
public class ServerDirectoryFactoryTest
{
    private Connection con;

    @BeforeEach
    public void open()
        throws Exception
    {
        con = DriverManager.getConnection( System.getProperty( "db.url", "jdbc:mariadb://127.0.0.1:3306/billing" ),
                                           System.getProperty( "db.user", "root" ), System.getProperty( "db.pswd", "" ) );
    }

    @AfterEach
    public void close()
        throws Exception
    {
        con.close();
    }

    @Test
    public void userDirectory()
        throws Exception
    {
        // The directory is built for the UserInfo item class on this connection.
        Directory<UserInfo> directory = ServerDirectoryFactory.newUnmodifiableDirectory( UserInfo.class, con, 0, true );

        assertEquals( "Сервер", directory.getDirectoryItem( 0 ).getName() );
        assertEquals( "Администратор", directory.getDirectoryItem( 1 ).getName() );
        // An id with no user returns null instead of throwing.
        assertNull( directory.getDirectoryItem( 999999 ) );
        assertTrue( directory.directoryItems().size() >= 3 );
        // The directory refuses writes with UnsupportedOperationException.
        assertThrows( UnsupportedOperationException.class, () -> directory.deleteDirectoryItem( 1 ) );

        // Clearing the cache for 0 must move the version from its read value v to v + 1.
        long version = ServerDirectoryFactory.getVersion( UserInfo.class, 0 );
        ServerDirectoryInfo.getInstance( UserInfo.class ).clearCache( 0 );
        assertEquals( version + 1, ServerDirectoryFactory.getVersion( UserInfo.class, 0 ) );
    }
}
