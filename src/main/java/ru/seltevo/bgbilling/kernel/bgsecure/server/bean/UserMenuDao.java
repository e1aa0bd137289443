/*
 * Keeps menu definitions in the bgs_menu table; each has a separate data column that getData and
 * updateData handle. Rows are mapped through the superclass's ORM helpers. Saving a default menu
 * clears the default flag on every other row, and setRoleCount fills each menu's role count from
 * the menu_id column of the role table.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.MenuItem;

public class UserMenuDao
    extends AbstractIdDao<MenuItem>
{
    public UserMenuDao( Connection con )
    {
        super(con, "bgs_menu");
    }

    /**
     * Returns every menu row ordered by title.
     */
    @Override
    public List<MenuItem> list()
        throws SQLException
    {
        List<MenuItem> list = new ArrayList<>();

        String query = "SELECT * FROM "+tableName+" ORDER BY title";

        try( Statement st = con.createStatement() )
        {
            try( ResultSet rs = st.executeQuery( query ) )
            {
                while( rs.next() )
                {
                    list.add( getFromRS( rs ) );
                }
            }
        }

        return list;
    }

    /**
     * Returns null when no row has this id.
     */
    public String getData( int webMenuItemId )
        throws SQLException
    {
        String data = null;

        String query = "SELECT data FROM " + tableName + " WHERE id=?";

        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            ps.setInt( 1, webMenuItemId );

            try( ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                {
                    data = rs.getString( 1 );
                }
            }
        }

        return  data;
    }

    public void updateData( int webMenuItemId, String data )
        throws SQLException
    {
        // Ids below 1 are ignored without an error and without a query.
        if( webMenuItemId < 1 )
        {
            return;
        }

        String query = "UPDATE " + tableName + " SET data=? WHERE id=?";

        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            ps.setString( 1, data );
            ps.setInt( 2, webMenuItemId );
            ps.executeUpdate();
        }
    }

    @Override
    protected MenuItem getFromRS( ResultSet rs )
        throws SQLException
    {
        return ormFromResultSet( rs, MenuItem.class );
    }

    @Override
    protected void updateImpl( MenuItem menuItem )
        throws SQLException
    {
        // The flag is cleared after the save, using the item's id as it stands then; default is
        // quoted with backticks because DEFAULT is an SQL keyword.
        ormUpdateImpl( menuItem );
        if( menuItem.isDefault() )
        {
            String query = "UPDATE " + tableName + " SET `default`=0 WHERE id<>? ";
            try( PreparedStatement ps = con.prepareStatement( query ) )
            {
                ps.setInt( 1, menuItem.getId() );
                ps.executeUpdate();
            }
        }
    }

    public void setRoleCount( List<MenuItem> list )
        throws SQLException
    {
        // Null or empty input returns without a query.
        if( list == null || list.isEmpty() )
        {
            return;
        }

        // One grouped query gives the number of roles per menu id; for roles with menu_id 4, 4 and
        // 9, the item with id 4 gets 2 and the item with id 9 gets 1.
        String query = "SELECT `menu_id`, count(*) FROM `role` GROUP BY `menu_id`";
        try( Statement statement = con.createStatement() )
        {
            try( ResultSet rs = statement.executeQuery( query ) )
            {
                while( rs.next() )
                {
                    int menuId = rs.getInt( 1 );
                    for( MenuItem menuItem : list )
                    {
                        // Only the first item with a matching id is updated. Menus with no roles
                        // keep whatever role count they already had, and menu ids with no matching
                        // item are skipped.
                        if( menuItem.getId() == menuId )
                        {
                            menuItem.setRoleCount( rs.getInt( 2 ) );
                            break;
                        }
                    }
                }
            }
        }
    }
}
