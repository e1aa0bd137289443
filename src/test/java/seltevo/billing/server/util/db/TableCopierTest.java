/*
 * Integration tests that need a live MariaDB server reached through JDBC. The first test builds a
 * scratch table, copies its one row with TableCopier while overriding two columns, changes the
 * copy's title and reads the copy back. The second stores a setup value twice through ServerUtils,
 * reads it back, and reads a default for an absent name.
 */
package seltevo.billing.server.util.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.server.util.ServerUtils;

public class TableCopierTest
{
    /**
     * The db.url, db.user and db.pswd system properties override the local-server defaults; with
     * no server there, both tests fail at connect.
     */
    private static Connection connect()
        throws Exception
    {
        return DriverManager.getConnection(System.getProperty("db.url", "jdbc:mariadb://127.0.0.1:3306/billing"),
            System.getProperty("db.user", "root"), System.getProperty("db.pswd", ""));
    }

    @Test
    public void copiesRowWithNewValuesAndNewId()
        throws Exception
    {
        try (Connection con = connect(); Statement st = con.createStatement())
        {
            // Dropping first keeps CREATE from failing on a table left behind by an interrupted
            // run.
            st.executeUpdate("DROP TABLE IF EXISTS test_table_copier");
            st.executeUpdate("CREATE TABLE test_table_copier (id INT NOT NULL AUTO_INCREMENT PRIMARY KEY, cid INT, title VARCHAR(50), date2 DATE)");
            try
            {
                // In the freshly created table this seed row takes id 1, hence the copy's id must
                // exceed 1.
                st.executeUpdate("INSERT INTO test_table_copier (cid, title, date2) VALUES (7, 'first', '2026-01-01')");

                // The source row is chosen by the raw condition cid=7; in the copy, cid must come
                // out as 8 and date2 as NULL.
                Map<String, ColumnValue> values = new HashMap<>();
                values.put("cid", new ColumnValue(true, 8));
                values.put("date2", new ColumnValue(false, "NULL"));
                int newId = new TableCopier(con).copyRecord("test_table_copier", "cid=7", values);
                assertTrue(newId > 1);

                new TableCopier(con).updateColumn("test_table_copier", "title", "second", "id=" + newId);

                try (ResultSet rs = st.executeQuery("SELECT cid, title, date2 FROM test_table_copier WHERE id=" + newId))
                {
                    assertTrue(rs.next());
                    assertEquals(8, rs.getInt(1));
                    assertEquals("second", rs.getString(2));
                    // getDate returns null for SQL NULL, so this checks the date2 override.
                    assertEquals(null, rs.getDate(3));
                }
                assertTrue(ServerUtils.tableExists(con, "test_table_copier"));
            }
            finally
            {
                // Runs even when an assertion above fails.
                ServerUtils.dropExistTable(con, "test_table_copier");
            }
        }
    }

    @Test
    public void setupValueIsStoredAndReplaced()
        throws Exception
    {
        try (Connection con = connect())
        {
            ServerUtils.setSetupValue(con, "test.server.utils", "1");
            // The second write must replace the first, so the read gives 2.
            ServerUtils.setSetupValue(con, "test.server.utils", "2");
            assertEquals("2", ServerUtils.getSetupValue(con, "test.server.utils"));
            assertEquals("x", ServerUtils.getSetupValue(con, "test.server.utils.none", "x"));
            try (Statement st = con.createStatement())
            {
                st.executeUpdate("DELETE FROM setup_value WHERE name='test.server.utils'");
            }
        }
    }
}
