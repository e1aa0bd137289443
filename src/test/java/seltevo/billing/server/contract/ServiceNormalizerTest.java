/*
 * Runs the ServiceNormalizer program twice on fixture rows and checks that the move happens only
 * once. The expected result is one contract_module row per contract and one npay_service_object_1
 * row per contract_service row, with date and comment carried over. The test inserts a service of
 * module 1 and two contract_service rows for contracts 990011 and 990012. Its finally block
 * deletes what both the fixture and the program wrote.
 */
package seltevo.billing.server.contract;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

/**
 * Программа переноса услуг (свой main): contract_service модуля npay (mid=1) в contract_module и npay_service_object_1.
 */
public class ServiceNormalizerTest
{
    @Test
    public void servicesMoveOnce()
        throws Exception
    {
        // Connects with a fixed local URL and root login rather than the db.* JVM properties used
        // by the other tests.
        try( Connection con = DriverManager.getConnection( "jdbc:mariadb://127.0.0.1:3306/billing", "root", "" ); Statement st = con.createStatement() )
        {
            st.executeUpdate( "INSERT INTO service SET title='Абонплата', mid=1", Statement.RETURN_GENERATED_KEYS );
            int sid;
            try( ResultSet rs = st.getGeneratedKeys() )
            {
                rs.next();
                sid = rs.getInt( 1 );
            }
            try
            {
                // The second row has an empty comment, and the expected output keeps it as empty
                // text.
                st.executeUpdate( "INSERT INTO contract_service (cid, sid, date1, comment) VALUES (990011, " + sid + ", '2025-01-01', 'первая'),"
                    + " (990012, " + sid + ", '2025-02-01', '')" );

                // main is called twice on purpose: a second pass that copied the services again
                // would double both counts checked below.
                ServiceNormalizer.main( new String[0] );
                ServiceNormalizer.main( new String[0] );

                try( ResultSet rs = st.executeQuery( "SELECT COUNT(*) FROM contract_module WHERE mid=1 AND cid IN (990011, 990012)" ) )
                {
                    rs.next();
                    assertEquals( 2, rs.getInt( 1 ) );
                }
                try( ResultSet rs = st.executeQuery( "SELECT nso.cid, nso.date1, nso.col, nso.comment FROM npay_service_object_1 AS nso"
                    + " JOIN contract_service AS cs ON cs.id=nso.csid WHERE nso.sid=" + sid + " ORDER BY nso.cid" ) )
                {
                    StringBuilder rows = new StringBuilder();
                    while( rs.next() )
                    {
                        rows.append( rs.getInt( 1 ) ).append( ' ' ).append( rs.getDate( 2 ) ).append( ' ' ).append( rs.getInt( 3 ) ).append( ' ' ).append( rs.getString( 4 ) ).append( ';' );
                    }
                    // Each row reads cid, date1, col, comment. col must be 1 for both rows, and
                    // the join on csid proves each object points back to its contract_service row.
                    assertEquals( "990011 2025-01-01 1 первая;990012 2025-02-01 1 ;", rows.toString() );
                }
            }
            finally
            {
                // Deletes run from the npay objects to the service, so no row is left referring to
                // one already removed.
                st.executeUpdate( "DELETE FROM npay_service_object_1 WHERE sid=" + sid );
                st.executeUpdate( "DELETE FROM contract_module WHERE cid IN (990011, 990012)" );
                st.executeUpdate( "DELETE FROM contract_service WHERE sid=" + sid );
                st.executeUpdate( "DELETE FROM service WHERE id=" + sid );
            }
        }
    }
}
