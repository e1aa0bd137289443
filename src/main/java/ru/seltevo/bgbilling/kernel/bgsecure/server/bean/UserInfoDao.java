/*
 * Resolves user ids to UserInfo objects with a name by reading the user table directly over the
 * given connection, implementing Directory without an id-DAO base class. Ids 0 and -1 are not
 * looked up; they map to two fixed entries that also head the list returned by directoryItems.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.UserInfo;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;

public class UserInfoDao
    extends BGLogger
    implements Directory<UserInfo>
{
    private final Connection con;

    public UserInfoDao( Connection con )
    {
        this.con = con;
    }

    /**
     * Maps the id and name columns of one row; both the single lookup and the listing use it.
     */
    UserInfo getFromRSImpl( ResultSet rs )
        throws SQLException
    {
        return new UserInfo()
            .setId( rs.getInt( "id" ) )
            .setName( rs.getString( "name" ) );
    }

    @Override
    public UserInfo getDirectoryItem( int id )
        throws SQLException
    {
        // The fixed entries for 0 and -1 are returned without a query, whatever the user table
        // contains.
        if( id == 0 )
        {
            return new UserInfo( 0, "Сервер" );
        }
        else if(id == -1)
        {
            return new UserInfo( -1, "Пользователь" );
        }

        // For any other id, the result stays null when no user row matches.
        UserInfo userInfo = null;

        String query = "SELECT id, name FROM user WHERE id=?";

        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            ps.setInt( 1, id );

            try( ResultSet rs = ps.executeQuery() )
            {
                if( rs.next() )
                {
                    userInfo = getFromRSImpl( rs );
                }
            }
        }

        return userInfo;
    }

    @Override
    public UserInfo getDirectoryItem( String title )
        throws SQLException
    {
        return null;
    }

    @Override
    public List<UserInfo> directoryItems()
        throws SQLException
    {
        List<UserInfo> list = new ArrayList<>();
        // The two fixed entries come first, then every user row in the order the database returns
        // it, because the query has no ORDER BY.
        list.add( new UserInfo( 0, "Сервер" ) );
        list.add( new UserInfo( -1, "Пользователь" ) );

        String query = "SELECT id,name FROM user";
        try( PreparedStatement ps = con.prepareStatement( query ); ResultSet rs = ps.executeQuery() )
        {
            while( rs.next() )
            {
                list.add( getFromRSImpl( rs ) );
            }
        }

        return list;
    }

    @Override
    public UserInfo updateDirectoryItem( UserInfo userInfo )
        throws SQLException
    {
        return null;
    }

    @Override
    public int deleteDirectoryItem( int id )
        throws SQLException
    {
        return 0;
    }
}
