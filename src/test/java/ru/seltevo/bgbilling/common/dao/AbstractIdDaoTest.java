/*
 * Runs AbstractIdDao against a live MariaDB connection, which the db.url, db.user and db.pswd
 * system properties can redirect. The tables are temporary and vanish when each test's connection
 * closes. ItemDao maps a table named from a base name plus module id 3. The tests cover insert
 * through update, renaming, paging, delete and, through UserMenuDao, reading and writing beans by
 * column mapping with at most one default menu.
 */
package ru.seltevo.bgbilling.common.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.MenuItem;
import ru.seltevo.bgbilling.kernel.bgsecure.server.bean.UserMenuDao;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Result;

/**
 * DAO на временных таблицах: добавление, изменение, выборка со страницей, удаление, запись по @Column.
 */
public class AbstractIdDaoTest
{
    private Connection con;

    /**
     * The setters override IdTitle's to return Item, so a whole row can be built in one chained
     * expression.
     */
    public static class Item
        extends IdTitle
    {
        private static final long serialVersionUID = 1L;

        private boolean def;

        @Override
        public Item setId( int id )
        {
            super.setId( id );
            return this;
        }

        @Override
        public Item setTitle( String title )
        {
            super.setTitle( title );
            return this;
        }

        public boolean isDefault()
        {
            return def;
        }

        public Item setDefault( boolean def )
        {
            this.def = def;
            return this;
        }
    }

    static class ItemDao
        extends AbstractIdDao<Item>
    {
        ItemDao( Connection con, int moduleId )
        {
            // Base name foundation_b_item with module 3 gives table foundation_b_item_3, as the
            // first test asserts.
            super( con, "foundation_b_item", moduleId );
        }

        @Override
        protected Item getFromRS( ResultSet rs )
            throws SQLException
        {
            // The column is backquoted in the table definitions because DEFAULT is a reserved word
            // in MariaDB.
            return new Item().setId( rs.getInt( "id" ) ).setTitle( rs.getString( "title" ) ).setDefault( rs.getBoolean( "default" ) );
        }

        @Override
        protected void updateImpl( Item item )
            throws SQLException
        {
            // The column list fixes the ? order, title then default, and executeUpdate receives
            // the next free index, 3.
            try( PreparedStatement ps = prepareStatement( item, Arrays.asList( "title", "default" ) ) )
            {
                int index = 1;
                ps.setString( index++, item.getTitle() );
                ps.setBoolean( index++, item.isDefault() );
                executeUpdate( item, index, ps );
            }
        }
    }

    @BeforeEach
    public void open()
        throws SQLException
    {
        con = DriverManager.getConnection( System.getProperty( "db.url", "jdbc:mariadb://127.0.0.1:3306/billing" ),
                                           System.getProperty( "db.user", "root" ), System.getProperty( "db.pswd", "" ) );
        try( Statement st = con.createStatement() )
        {
            // A temporary table is seen only by this connection and is dropped when it closes, so
            // each test starts empty.
            st.execute( "CREATE TEMPORARY TABLE foundation_b_item_3 (id INT AUTO_INCREMENT PRIMARY KEY, title VARCHAR(100), `default` TINYINT(1) NOT NULL DEFAULT 0)" );
        }
    }

    @AfterEach
    public void close()
        throws SQLException
    {
        con.close();
    }

    @Test
    public void saveListPageDelete()
        throws SQLException
    {
        ItemDao dao = new ItemDao( con, 3 );
        assertEquals( "foundation_b_item_3", dao.getTableName() );
        for( String title : new String[] { "в", "а", "б" } )
        {
            Item item = new Item().setTitle( title );
            // update on an item with id 0 inserts it and writes the new id back into the bean.
            dao.update( item );
            assertTrue( item.getId() > 0 );
        }

        Item first = dao.list( "title=?", null, "а" ).get( 0 );
        first.setTitle( "аа" );
        // The id is now set, so this update changes the row instead of inserting a new one.
        dao.update( first );
        assertEquals( "аа", dao.get( first.getId() ).getTitle() );

        // Sorted by title, the rows are аа, б, в; page 2 at 2 rows per page holds only в, and 3
        // records make 2 pages.
        Page page = new Page( 2, 2 );
        Result<Item> result = dao.list( page, null, "title" );
        assertEquals( 1, result.getList().size() );
        assertEquals( "в", result.getList().get( 0 ).getTitle() );
        assertEquals( 3, page.getRecordCount() );
        assertEquals( 2, page.getPageCount() );

        // delete returns the number of rows removed, and get returns null for an id that is gone.
        assertEquals( 1, dao.delete( first.getId() ) );
        assertNull( dao.get( first.getId() ) );
        assertEquals( 2, dao.list().size() );
    }

    /** Меню пользователей (UserMenuDao) пишет и читает бины по @Column через основу DAO. */
    @Test
    public void userMenuThroughColumnMapping()
        throws SQLException
    {
        try( Statement st = con.createStatement() )
        {
            // This temporary bgs_menu hides any permanent table of that name for this connection
            // only.
            st.execute( "CREATE TEMPORARY TABLE bgs_menu (id INT NOT NULL AUTO_INCREMENT, title VARCHAR(250) NOT NULL DEFAULT '', "
                        + "data LONGTEXT, `default` TINYINT(1) NOT NULL DEFAULT 0, PRIMARY KEY (id))" );
        }
        UserMenuDao dao = new UserMenuDao( con );
        MenuItem first = new MenuItem().setTitle( "Основное" ).setDefault( true );
        dao.update( first );
        MenuItem second = new MenuItem().setTitle( "Кассир" ).setDefault( true );
        dao.update( second );
        assertTrue( second.getId() > first.getId() );

        // по умолчанию может быть только одно меню
        assertFalse( dao.get( first.getId() ).isDefault() );
        // Reads the title and default flag back through the @Column mapping.
        MenuItem read = dao.get( second.getId() );
        assertEquals( "Кассир", read.getTitle() );
        assertTrue( read.isDefault() );
        // Clearing the first menu's flag changed that row but did not delete it.
        assertEquals( 2, dao.list().size() );
    }
}
