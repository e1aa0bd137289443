/*
 * Reads and writes group rights in the user_group_right table, turning each row into a GroupRight
 * through getFromRS. The lookup by title and the full listing by title both build their objects
 * there. updateImpl saves one right, but reuses an existing row that matches on parent, module,
 * title and type instead of inserting a duplicate.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.GroupRight;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.RightType;
import ru.seltevo.common.dao.AbstractDirectoryIdDao;

public class GroupRightDao
    extends AbstractDirectoryIdDao<GroupRight>
{
    public GroupRightDao( Connection con )
    {
        super( con, "user_group_right", 0 );
    }

    /**
     * Returns the row whose title matches exactly, or null when none does; if several rows share
     * the title, the first one the database yields is used.
     */
    @Override
    public GroupRight getDirectoryItem( String title )
        throws Exception
    {
        GroupRight gr = null;

        String query = "SELECT * FROM " + tableName + " WHERE title=?";

        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            ps.setString( 1, title );

            try( ResultSet rs = ps.executeQuery() )
            {
                if( rs.next() )
                {
                    gr = getFromRS( rs );
                }
            }
        }

        return gr;
    }

    /**
     * Returns every row of the table sorted by title; an empty table gives an empty list.
     */
    public List<GroupRight> directoryItems()
        throws Exception
    {
        List<GroupRight> list = new ArrayList<>();

        try( Statement st = con.createStatement() )
        {
            try( ResultSet rs = st.executeQuery( "SELECT * FROM " + tableName + " ORDER BY title" ) )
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
     * The stored type byte becomes a RightType through getRightTypeByCode, the reverse of the
     * getCode value that updateImpl writes.
     */
    @Override
    protected GroupRight getFromRS( ResultSet rs )
        throws SQLException
    {
        return new GroupRight()
            .setId( rs.getInt( "id" ) )
            .setParentId( rs.getInt( "parent_id" ) )
            .setModuleId( rs.getInt( "module_id" ) )
            .setTitle( rs.getString( "title" ) )
            .setType( RightType.getRightTypeByCode( rs.getByte( "type" ) ) );
    }

    @Override
    protected void updateImpl( GroupRight groupRight )
        throws SQLException
    {
        // An id of 0 marks an object not yet saved; any other id is treated as an existing row to
        // update.
        final boolean insert = groupRight.getId() == 0;
        if( insert )
        {
            // Before inserting, looks for a row with the same four values, so saving an equal
            // right twice reuses that row.
            String sql = "SELECT id FROM " + tableName + " WHERE parent_id=? AND module_id=? AND title=? AND type=?";
            try( PreparedStatement psSelect = con.prepareStatement( sql ) )
            {
                int index = 1;
                psSelect.setInt( index++, groupRight.getParentId() );
                psSelect.setInt( index++, groupRight.getModuleId() );
                psSelect.setString( index++, groupRight.getTitle() );
                psSelect.setByte( index, groupRight.getType().getCode() );

                try( ResultSet rs = psSelect.executeQuery() )
                {
                    // If several rows match, the id of the last one read is kept.
                    while( rs.next() )
                    {
                        groupRight.setId( rs.getInt( 1 ) );
                    }
                }
            }

            // A match was found and its id is now in groupRight, so nothing is written and the
            // caller sees the existing id.
            if( groupRight.getId() > 0 )
            {
                return;
            }
        }

        // One statement text serves both cases in the SET form; for an id of 7 it becomes UPDATE
        // user_group_right SET parent_id=?, module_id=?, title=?, type=? WHERE id=?.
        String sql = ( insert ? "INSERT INTO " : "UPDATE " ) + tableName + " SET parent_id=?, module_id=?, title=?, type=?" +
                     ( insert ? "" : " WHERE id=?" );

        // Generated keys are requested so that a key created by the insert can be read from ps.
        try( PreparedStatement ps = con.prepareStatement( sql, Statement.RETURN_GENERATED_KEYS ) )
        {
            int index = 1;
            ps.setInt( index++, groupRight.getParentId() );
            ps.setInt( index++, groupRight.getModuleId() );
            ps.setString( index++, groupRight.getTitle() );
            ps.setByte( index++, groupRight.getType().getCode() );

            // index is now 5, the position of the WHERE id placeholder in the update form, and it
            // is passed with the statement to the superclass's executeUpdate.
            executeUpdate( groupRight, index, ps );
        }

    }
}
