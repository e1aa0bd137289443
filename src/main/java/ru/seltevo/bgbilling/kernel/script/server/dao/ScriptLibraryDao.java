/*
 * Reads and writes script_library rows through AbstractIdDao, which supplies the list, get, delete
 * and statement helpers used here. Full rows, including code, are built by getFromRS. pureList and
 * getRevisionProperties run their own queries that leave out the code column. Saving goes through
 * updateImpl, which binds the four editable columns and then reads the row back for its change
 * time. deleteFull removes the library's LIBRARY backups before deleting the row itself.
 */
package ru.seltevo.bgbilling.kernel.script.server.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.script.common.bean.Revision;
import ru.seltevo.bgbilling.kernel.script.common.bean.ScriptLibrary;
import ru.seltevo.bgbilling.kernel.script.common.enums.ScriptType;
import ru.seltevo.bgbilling.server.util.UserMap;

/**
 * Библиотеки скриптов (таблица script_library); библиотека подключается в скрипты по имени.
 */
public class ScriptLibraryDao
    extends AbstractIdDao<ScriptLibrary>
{
    /**
     * con is the inherited connection. Every query here uses it, and so does the ScriptBackupDao
     * that deleteFull creates.
     */
    public ScriptLibraryDao( Connection con )
    {
        super( con, "script_library" );
    }

    @Override
    public List<ScriptLibrary> list()
        throws SQLException
    {
        return list( null, "name" );
    }

    /**
     * Библиотеки без кода: только код записи, имя, описание и правка.
     */
    public List<ScriptLibrary> pureList()
        throws SQLException
    {
        List<ScriptLibrary> result = new ArrayList<>();

        // The script column is omitted so a listing does not load code text; getScript() of each
        // result stays null.
        String query = "SELECT id, name, title, user_id, change_time FROM " + tableName + " ORDER BY name";
        try( PreparedStatement ps = con.prepareStatement( query ); ResultSet rs = ps.executeQuery() )
        {
            while( rs.next() )
            {
                // Same mapping as getFromRS, except that setScript is not called.
                result.add( new ScriptLibrary()
                    .setName( rs.getString( "name" ) )
                    .setId( rs.getInt( "id" ) )
                    .setTitle( rs.getString( "title" ) )
                    .setUserId( rs.getInt( "user_id" ) )
                    .setTimeRevision( rs.getTimestamp( "change_time" ) ) );
            }
        }

        return result;
    }

    /**
     * Библиотека по имени, null - такой нет.
     */
    public ScriptLibrary getByName( String name )
        throws SQLException
    {
        return get( "name=?", name );
    }

    public Revision getRevisionProperties( int id )
        throws SQLException
    {
        // Stays null when no row has this id.
        Revision revision = null;

        String query = "SELECT id, user_id, change_time FROM " + tableName + " WHERE id=?";
        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            ps.setInt( 1, id );
            try( ResultSet rs = ps.executeQuery() )
            {
                if( rs.next() )
                {
                    int userId = rs.getInt( "user_id" );
                    // The author name is resolved here from UserMap; Script.getRevision does not
                    // fill it.
                    revision = new Revision()
                        .setId( rs.getInt( "id" ) )
                        .setUserId( userId )
                        .setUserName( UserMap.getUser( userId ).getName() )
                        .setTimeRevision( rs.getTimestamp( "change_time" ) );
                }
            }
        }
        return revision;
    }

    /**
     * Удаление библиотеки вместе с её резервными копиями.
     */
    public void deleteFull( int id )
        throws SQLException
    {
        // Backups are deleted first, by library id and ScriptType.LIBRARY. If that step throws,
        // delete is never reached and the library row remains.
        new ScriptBackupDao( con ).deleteBackups( id, ScriptType.LIBRARY );
        delete( id );
    }

    @Override
    protected ScriptLibrary getFromRS( ResultSet rs )
        throws SQLException
    {
        // The mixed setter order compiles because setName returns ScriptLibrary and the inherited
        // setters return it through self().
        return new ScriptLibrary()
            .setName( rs.getString( "name" ) )
            .setId( rs.getInt( "id" ) )
            .setTitle( rs.getString( "title" ) )
            .setScript( rs.getString( "script" ) )
            .setUserId( rs.getInt( "user_id" ) )
            .setTimeRevision( rs.getTimestamp( "change_time" ) );
    }

    @Override
    protected void updateImpl( ScriptLibrary library )
        throws SQLException
    {
        // A null library fails with NullPointerException before any statement is prepared.
        Objects.requireNonNull( library, "library must be not null" );
        // The order of this list must match the binding order below. change_time is not written
        // here.
        List<String> fields = Arrays.asList( "name", "title", "script", "user_id" );
        try( PreparedStatement ps = prepareStatement( library, fields ) )
        {
            // After the four bindings, index is 5, and executeUpdate receives it as the next free
            // parameter position.
            int index = 1;
            ps.setString( index++, library.getName() );
            ps.setString( index++, library.getTitle() );
            ps.setString( index++, library.getScript() );
            ps.setInt( index++, library.getUserId() );

            executeUpdate( library, index, ps );

            // время правки ставит база
            library.setTimeRevision( get( library.getId() ).getTimeRevision() );
        }
    }
}
