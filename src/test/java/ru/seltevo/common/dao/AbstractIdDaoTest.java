/*
 * Runs a directory DAO against a live database set by the db.url, db.user and db.pswd system
 * properties, with a local MariaDB as the default. A temporary table with three rows feeds lookups
 * by title and by id, a full listing, and a period query whose end day includes times late in that
 * day. A DAO over a table that does not exist checks that the database error arrives as
 * BGException.
 */
package ru.seltevo.common.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Period;

/**
 * DAO с BGException: ошибка базы приходит как BGException, справочник читает по названию, период
 * отбирает дни целиком.
 */
public class AbstractIdDaoTest
{
    /**
     * Directory DAO over an id/title table that only reads; writes are refused in updateImpl.
     */
    static class TitleDao
        extends AbstractDirectoryIdDao<IdTitle>
    {
        TitleDao( Connection con, String table )
        {
            super( con, table, 0 );
        }

        @Override
        protected IdTitle getFromRS( ResultSet rs )
            throws SQLException, BGException
        {
            // Maps one row to an IdTitle. The dt column is not read.
            return new IdTitle( rs.getInt( "id" ), rs.getString( "title" ) );
        }

        List<IdTitle> inPeriod( Period period )
            throws SQLException, BGException
        {
            // queryPeriod adds the condition on column dt after the constant true. psSetPeriod
            // then binds its values from index 1, so the fragment and the binding must agree on
            // the count and order of parameters.
            try( PreparedStatement ps = con.prepareStatement( "SELECT * FROM " + tableName + " WHERE true" + queryPeriod( period, "dt" ) + " ORDER BY id" ) )
            {
                psSetPeriod( ps, 1, period );
                try( ResultSet rs = ps.executeQuery() )
                {
                    return getListFromRS( rs );
                }
            }
        }

        @Override
        protected void updateImpl( IdTitle bean )
            throws BGException, SQLException
        {
            // Any write through this DAO fails, so the test uses only the read paths.
            throw new BGException( "только чтение" );
        }
    }

    @Test
    public void directoryAndErrors()
        throws Exception
    {
        try( Connection con = DriverManager.getConnection( System.getProperty( "db.url", "jdbc:mariadb://127.0.0.1:3306/billing" ),
                                                           System.getProperty( "db.user", "root" ), System.getProperty( "db.pswd", "" ) ) )
        {
            try( Statement st = con.createStatement() )
            {
                // A temporary table exists only for this connection, so nothing is left once it
                // closes.
                st.execute( "CREATE TEMPORARY TABLE foundation_b_dir (id INT PRIMARY KEY, title VARCHAR(50), dt DATETIME)" );
                // Row 2 is at 23:30 on the last day of March and row 3 at midnight on 1 April, one
                // on each side of the period end.
                st.execute( "INSERT INTO foundation_b_dir VALUES (1, 'один', '2025-03-01 00:00:00'), (2, 'два', '2025-03-31 23:30:00'), "
                            + "(3, 'три', '2025-04-01 00:00:00')" );
            }
            TitleDao dao = new TitleDao( con, "foundation_b_dir" );
            assertEquals( 2, dao.getDirectoryItem( "два" ).getId() );
            assertEquals( "один", dao.getDirectoryItem( 1 ).getTitle() );
            assertEquals( 3, dao.directoryItems().size() );

            // день конца периода входит целиком, и время в нём тоже
            List<IdTitle> march = dao.inPeriod( new Period( LocalDate.of( 2025, 3, 1 ), LocalDate.of( 2025, 3, 31 ) ) );
            // Rows 1 and 2 match. Row 3, at the first moment of April, falls outside the period.
            assertEquals( List.of( 1, 2 ), march.stream().map( IdTitle::getId ).toList() );

            TitleDao missing = new TitleDao( con, "foundation_b_no_table" );
            // Listing a table that does not exist fails in SQL, and the DAO must report that as
            // BGException.
            assertThrows( BGException.class, () -> missing.list( null, "title" ) );
            dao.close();
        }
    }
}
