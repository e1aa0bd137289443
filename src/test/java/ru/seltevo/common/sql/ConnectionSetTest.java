package ru.seltevo.common.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import ru.seltevo.common.ParameterMap;

public class ConnectionSetTest
{
    private static ParameterMap setup()
    {
        Map<String, String> data = new HashMap<>();
        data.put( "db.driver", "org.mariadb.jdbc.Driver" );
        data.put( "db.url", System.getProperty( "db.url", "jdbc:mariadb://127.0.0.1:3306/billing" ) );
        data.put( "db.user", System.getProperty( "db.user", "root" ) );
        data.put( "db.pswd", System.getProperty( "db.pswd", "" ) );
        return new ParameterMap.DefaultParameterMap( data );
    }

    @Test
    public void oneTransactionOverPooledConnection()
        throws Exception
    {
        Connection first;
        try( ConnectionSet connectionSet = ConnectionSet.newInstance( setup(), false ) )
        {
            first = connectionSet.getConnection();
            assertSame( first, connectionSet.getSlaveConnection() );
            assertSame( first, connectionSet.getTrashConnection( "log_table", 1 ) );
            assertFalse( first.getAutoCommit() );
            try( Statement st = first.createStatement(); ResultSet rs = st.executeQuery( "SELECT 1" ) )
            {
                assertTrue( rs.next() );
                assertEquals( 1, rs.getInt( 1 ) );
            }
            connectionSet.commit();
            connectionSet.setAutoCommit( true );
            assertTrue( first.getAutoCommit() );
        }
        assertTrue( first.isClosed() );
    }
}
