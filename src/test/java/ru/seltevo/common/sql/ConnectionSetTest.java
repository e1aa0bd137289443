/*
 * Runs against the server setup named "data.data" and its connection pool. A ConnectionSet made
 * with false hands out one connection with auto-commit off. Master and slave requests return the
 * same object, and closing it inside the block keeps the written data visible. Closing the set
 * closes the connection, and afterwards the pool reports none borrowed.
 */
package ru.seltevo.common.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.server.util.DefaultServerSetup;

/**
 * Набор соединений берёт соединение из пула настроек сервера (его видит conpool), и закрытие
 * выданного соединения вызывающим кодом не обрывает транзакцию набора.
 */
public class ConnectionSetTest
{
    @Test
    public void oneTransactionOverTheSetupPool()
        throws Exception
    {
        DefaultServerSetup setup = new DefaultServerSetup( "data.data" );
        Connection first;
        try( ConnectionSet connectionSet = ConnectionSet.newInstance( setup, false ) )
        {
            // Closing con through try-with-resources here must not end the set's transaction. The
            // table and row are read back below through the same object.
            try( Connection con = connectionSet.getConnection(); Statement st = con.createStatement() )
            {
                first = con;
                st.executeUpdate( "CREATE TEMPORARY TABLE connection_set_test (id INT)" );
                st.executeUpdate( "INSERT INTO connection_set_test VALUES (1)" );
            }
            // The pool's report text shows one connection borrowed from master while the set is
            // open.
            assertTrue( setup.getPoolStackTrace().startsWith( "Pool master: borrowed 1" ) );
            assertSame( first, connectionSet.getConnection() );
            // The slave request shares the master connection, so a read through it sees the
            // uncommitted insert.
            assertSame( first, connectionSet.getSlaveConnection() );
            // Auto-commit is off, so the insert stays in an open transaction until the set closes.
            assertFalse( first.getAutoCommit() );
            try( Statement st = first.createStatement(); ResultSet rs = st.executeQuery( "SELECT COUNT(*) FROM connection_set_test" ) )
            {
                assertTrue( rs.next() );
                assertEquals( 1, rs.getInt( 1 ) );
            }
        }
        // Closing the set closes the connection it handed out and gives it back, so the borrowed
        // count drops to 0.
        assertTrue( first.isClosed() );
        assertTrue( setup.getPoolStackTrace().startsWith( "Pool master: borrowed 0" ) );
    }
}
