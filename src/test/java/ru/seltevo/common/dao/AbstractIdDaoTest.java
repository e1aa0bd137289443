package ru.seltevo.common.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.model.IdTitle;

/**
 * DAO с BGException: ошибка базы приходит как BGException, справочник читает по названию.
 */
public class AbstractIdDaoTest
{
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
            return new IdTitle( rs.getInt( "id" ), rs.getString( "title" ) );
        }

        @Override
        protected void updateImpl( IdTitle bean )
            throws BGException, SQLException
        {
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
                st.execute( "CREATE TEMPORARY TABLE foundation_b_dir (id INT PRIMARY KEY, title VARCHAR(50))" );
                st.execute( "INSERT INTO foundation_b_dir VALUES (1, 'один'), (2, 'два')" );
            }
            TitleDao dao = new TitleDao( con, "foundation_b_dir" );
            assertEquals( 2, dao.getDirectoryItem( "два" ).getId() );
            assertEquals( "один", dao.getDirectoryItem( 1 ).getTitle() );
            assertEquals( 2, dao.directoryItems().size() );

            TitleDao missing = new TitleDao( con, "foundation_b_no_table" );
            assertThrows( BGException.class, () -> missing.list( null, "title" ) );
            dao.close();
        }
    }
}
