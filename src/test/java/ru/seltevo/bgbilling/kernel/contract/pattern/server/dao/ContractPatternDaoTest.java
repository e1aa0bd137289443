/*
 * Checks that ContractPatternDao numbers contract titles from a pattern by continuing after a
 * title already in the table, inside a rolled-back transaction.
 */
package ru.seltevo.bgbilling.kernel.contract.pattern.server.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;

/**
 * Номер договора по шаблону имени: относительный номер продолжает номера уже созданных договоров.
 */
public class ContractPatternDaoTest
{
    @Test
    public void relativeNumberFollowsExistingTitles()
        throws Exception
    {
        try( Connection con = DriverManager.getConnection( System.getProperty( "db.url", "jdbc:mariadb://127.0.0.1:3306/billing" ),
                                                           System.getProperty( "db.user", "root" ), System.getProperty( "db.pswd", "" ) ) )
        {
            con.setAutoCommit( false );
            try
            {
                // One date feeds both the expected prefix and the pattern, so both use the same
                // year.
                Date date = new Date();
                String prefix = "T" + new SimpleDateFormat( "yyyy" ).format( date ) + "-";
                try( PreparedStatement ps = con.prepareStatement( "INSERT INTO contract SET title=?" ) )
                {
                    // With title T<year>-0041 present, the next two generated titles must be 0042
                    // and 0043.
                    ps.setString( 1, prefix + "0041" );
                    ps.executeUpdate();
                }
                ContractPatternDao dao = new ContractPatternDao( con );
                assertEquals( prefix + "0042", dao.getContractTitle( "T${Y4}-${NR4}", date ) );
                // The second call returns 0043 without a contract row for 0042, so the DAO also
                // counts titles it handed out earlier.
                assertEquals( prefix + "0043", dao.getContractTitle( "T${Y4}-${NR4}", date ) );
                // These calls are static and act outside this connection's transaction, so the
                // rollback alone would not undo them.
                ContractPatternDao.removeContractTitleFromLastTitles( prefix + "0042" );
                ContractPatternDao.removeContractTitleFromLastTitles( prefix + "0043" );
            }
            finally
            {
                con.rollback();
            }
        }
    }
}
