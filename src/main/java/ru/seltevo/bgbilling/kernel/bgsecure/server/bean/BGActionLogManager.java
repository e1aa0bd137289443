/*
 * Keeps ActionLogEntry rows in the server_current_actions table through AbstractIdDao. updateImpl
 * only ever inserts. An entry that already has a positive id is left alone; otherwise a new row is
 * written and the generated key is stored back into the entry. getFromRS reads the columns back
 * into an entry, and isConnectionActive only reports whether the table exists on the connection.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Objects;

import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.ActionLogEntry;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.UserMap;
import ru.seltevo.common.TimeUtils;

public class BGActionLogManager extends AbstractIdDao<ActionLogEntry>
{
    public BGActionLogManager( Connection con)
    {
        super( con, "server_current_actions");
    }

    public boolean isConnectionActive()
    {
        return ServerUtils.tableExists( con, tableName);
    }

    @Override
    protected ActionLogEntry getFromRS( ResultSet rs) throws SQLException
    {
        return new ActionLogEntry()
        .setId( rs.getInt( "id"))
        .setAction( rs.getString( "action"))
        .setQuery( rs.getString( "query"))
        .setUserId( rs.getInt( "uid"))
        .setModuleId( rs.getInt( "mid"))
        .setModuleTitle(rs.getString( "m_title"));
    }

    @Override
    protected void updateImpl( ActionLogEntry actionLogEntry) throws SQLException
    {
        Objects.requireNonNull( actionLogEntry);
        // A positive id marks an entry that is already stored, so it is never updated; entries
        // with an id of zero or less are inserted.
        if( actionLogEntry.getId() > 0)
            return;

        String query = "INSERT INTO " + tableName + " (action, query, uid, u_name, mid, m_title, dtime) VALUES (?, ?, ?, ?, ?, ?, ?)";
        try(PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS))
        {
            int index = 1;
            ps.setString( index++, actionLogEntry.getAction());
            ps.setString( index++, actionLogEntry.getQuery());
            ps.setInt( index++, actionLogEntry.getUserId());
            // Stores the user's name next to the id, taken from UserMap at the time of insertion.
            ps.setString( index++, UserMap.getUser( actionLogEntry.getUserId()).getName());
            ps.setInt( index++, actionLogEntry.getModuleId());
            ps.setString( index++, actionLogEntry.getModuleTitle());
            ps.setTimestamp( index++, TimeUtils.convertDateToTimestamp( actionLogEntry.getDatetime()));

            ps.executeUpdate();

            // The statement was prepared with RETURN_GENERATED_KEYS, so the new row's id can be
            // read from it here and written back into the entry.
            actionLogEntry.setId( ServerUtils.lastInsertId( ps));
        }
    }

}
