/*
 * Builds a temporary home whose data/data.properties holds db.* settings for the same database and
 * creates old-format tables with five phone column groups. It inserts two parameter rows and one
 * log row, points bgbilling.home at the temp directory and runs the convertor through its
 * constructor. It then checks the item rows for each contract and the text of the log data.
 * Cleanup drops the old tables and their _old variants and deletes new-table rows for the two test
 * cids.
 */
package ru.seltevo.bgbilling.server.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

/**
 * Программа переноса телефонов (свой main): старые таблицы contract_parameter_type_9 переходят в
 * contract_parameter_type_phone* через свой пул соединений по db.* файла настроек.
 */
public class ContractParameterPhoneConvertorTest
{
    /**
     * Run before setup and in cleanup, so a leftover table cannot break the CREATE statements.
     */
    private static final String DROP = "DROP TABLE IF EXISTS contract_parameter_type_9, contract_parameter_type_9_log,"
        + " contract_parameter_type_9_old, contract_parameter_type_9_log_old";

    @Test
    public void phonesMoveToNewTables()
        throws Exception
    {
        String url = System.getProperty( "db.url", "jdbc:mariadb://127.0.0.1:3306/billing" );
        File home = Files.createTempDirectory( "phone-convertor-test" ).toFile();
        new File( home, "data" ).mkdirs();
        // Uses the same db.url as the test, so the convertor reads the tables created here.
        Files.writeString( new File( home, "data/data.properties" ).toPath(), "db.driver=org.mariadb.jdbc.Driver\ndb.url=" + url + "\ndb.user=root\ndb.pswd=\n" );
        StringBuilder phones = new StringBuilder();
        // i runs from 1 to 5, adding phone, phone_format and phone_comm columns for each slot.
        for( int i = 1; i < 6; i++ )
        {
            phones.append( ", phone" ).append( i ).append( " VARCHAR(11), phone_format" ).append( i ).append( " VARCHAR(2), phone_comm" ).append( i ).append( " VARCHAR(255)" );
        }
        try( Connection con = DriverManager.getConnection( url, "root", "" ); Statement st = con.createStatement() )
        {
            st.executeUpdate( DROP );
            st.executeUpdate( "CREATE TABLE contract_parameter_type_9 (pid INT, cid INT, value VARCHAR(255)" + phones + ")" );
            st.executeUpdate( "CREATE TABLE contract_parameter_type_9_log (pid INT, cid INT, val VARCHAR(255)" + phones + ", dt_change DATETIME, user_id INT)" );
            // The first contract has a comment in slot 1 and the second has none, to cover both
            // cases.
            st.executeUpdate( "INSERT INTO contract_parameter_type_9 SET pid=5, cid=990001, value='+7 912 3456789', phone1='79123456789', phone_format1='12', phone_comm1='моб'" );
            st.executeUpdate( "INSERT INTO contract_parameter_type_9 SET pid=5, cid=990002, value='+7 912 1112233', phone1='79121112233', phone_format1='12'" );
            st.executeUpdate( "INSERT INTO contract_parameter_type_9_log SET pid=5, cid=990001, val='+7 912 3456789', phone1='79123456789', phone_format1='12',"
                + " phone_comm1='моб', dt_change='2025-01-10 10:00:00', user_id=1" );
            // Set only after the tables exist, because the convertor reads its settings file from
            // this home.
            System.setProperty( "bgbilling.home", home.getPath() );
            try
            {
                // The whole conversion runs inside the constructor.
                new ContractParameterPhoneConvertor();

                try( ResultSet rs = st.executeQuery( "SELECT n, phone, format, comment FROM contract_parameter_type_phone_item WHERE cid=990001" ) )
                {
                    assertTrue( rs.next() );
                    // Joins slot number, phone, format and comment into one string so a single
                    // assert checks all four.
                    assertEquals( "1 79123456789 12 моб", rs.getInt( 1 ) + " " + rs.getString( 2 ) + " " + rs.getString( 3 ) + " " + rs.getString( 4 ) );
                }
                try( ResultSet rs = st.executeQuery( "SELECT phone, comment FROM contract_parameter_type_phone_item WHERE cid=990002" ) )
                {
                    assertTrue( rs.next() );
                    // The missing comment comes back as SQL NULL, which string concatenation
                    // renders as "null".
                    assertEquals( "79121112233 null", rs.getString( 1 ) + " " + rs.getString( 2 ) );
                }
                try( ResultSet rs = st.executeQuery( "SELECT data FROM contract_parameter_type_phone_log WHERE cid=990001" ) )
                {
                    assertTrue( rs.next() );
                    // The log data must begin with the slot-1 line in the form phone.1=<phone>
                    // <format> <comment>; on failure the full data is shown.
                    assertTrue( rs.getString( 1 ).startsWith( "phone.1=79123456789 12 моб\n" ), rs.getString( 1 ) );
                }
            }
            finally
            {
                // The new tables are not dropped, so only the rows for the two test cids are
                // deleted.
                System.clearProperty( "bgbilling.home" );
                st.executeUpdate( DROP );
                for( String table : new String[] { "contract_parameter_type_phone", "contract_parameter_type_phone_item", "contract_parameter_type_phone_log" } )
                {
                    st.executeUpdate( "DELETE FROM " + table + " WHERE cid IN (990001, 990002)" );
                }
            }
        }
    }
}
