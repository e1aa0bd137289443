/*
 * Runs ConverterSchedulerTaskOldPackages against a real database inside a single transaction that
 * is always rolled back. It removes the converter's done-marker from setup_value, inserts a
 * scheduled task with an old class name, runs the converter, and checks that the class was renamed
 * and the marker written as "1". It then restores the old class name and runs the converter again,
 * showing that the marker blocks a second conversion.
 */
package ru.seltevo.bgbilling.kernel.base.converters;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

/**
 * Конвертер задач планировщика: старый путь класса задачи заменяется новым, и конвертер отмечает
 * в setup_value, что выполнен. Всё в одной транзакции, которая откатывается.
 */
public class ConverterSchedulerTaskOldPackagesTest
{
    @Test
    public void oldTaskClassIsRenamedOnce()
        throws Exception
    {
        // The connection settings come from the db.url, db.user and db.pswd system properties,
        // with local defaults.
        try( Connection con = DriverManager.getConnection( System.getProperty( "db.url", "jdbc:mariadb://127.0.0.1:3306/billing" ),
            System.getProperty( "db.user", "root" ), System.getProperty( "db.pswd", "" ) ) )
        {
            // With autocommit off, the insert, the converter's updates and the checks all share
            // one transaction, which the finally block undoes.
            con.setAutoCommit( false );
            try
            {
                int id;
                try( Statement st = con.createStatement() )
                {
                    // Without the marker the converter runs, even on a database that was converted
                    // before.
                    st.executeUpdate( "DELETE FROM setup_value WHERE name='scheduler_converter_was_runned'" );
                    // RETURN_GENERATED_KEYS is needed so the new row's id can be read back for the
                    // checks.
                    st.executeUpdate( "INSERT INTO scheduled_tasks SET class='seltevo.billing.server.contract.LimitRestorer', module_id='0', comment='converter test'",
                        Statement.RETURN_GENERATED_KEYS );
                    try( ResultSet rs = st.getGeneratedKeys() )
                    {
                        rs.next();
                        id = rs.getInt( 1 );
                    }
                }

                new ConverterSchedulerTaskOldPackages().runConverter( con );

                assertEquals( "ru.seltevo.bgbilling.kernel.contract.balance.server.task.LimitRestorer", classOf( con, id ) );
                try( PreparedStatement ps = con.prepareStatement( "SELECT value FROM setup_value WHERE name='scheduler_converter_was_runned'" );
                     ResultSet rs = ps.executeQuery() )
                {
                    rs.next();
                    assertEquals( "1", rs.getString( 1 ) );
                }

                // the second run does nothing
                try( Statement st = con.createStatement() )
                {
                    // The old name is put back so that the second run would rename it again if the
                    // marker were ignored.
                    st.executeUpdate( "UPDATE scheduled_tasks SET class='seltevo.billing.server.contract.LimitRestorer' WHERE id=" + id );
                }
                new ConverterSchedulerTaskOldPackages().runConverter( con );
                // The class is still the old name, which proves the marker from the first run
                // stopped the conversion.
                assertEquals( "seltevo.billing.server.contract.LimitRestorer", classOf( con, id ) );
            }
            finally
            {
                // The rollback also brings back the marker row deleted above.
                con.rollback();
            }
        }
    }

    /**
     * Reads the class column of the scheduled task with the given id within the caller's
     * transaction. It assumes that row exists.
     */
    private static String classOf( Connection con, int id )
        throws Exception
    {
        try( PreparedStatement ps = con.prepareStatement( "SELECT class FROM scheduled_tasks WHERE id=?" ) )
        {
            ps.setInt( 1, id );
            try( ResultSet rs = ps.executeQuery() )
            {
                rs.next();
                return rs.getString( 1 );
            }
        }
    }
}
