/*
 * Manages action groups in the bgs_action_group table. Each row holds a title and the group's
 * action ids joined by commas. The actions themselves are read and written through a
 * UserPermitionsManager that shares this DAO's connection. getFromRS asks that manager for each
 * group's actions by group id and the flag false. updateImpl stores the row first and then passes
 * the same id, action list and false to updateUserActions.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGSAction;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGSActionGroup;
import ru.seltevo.common.Utils;

public class BGSActionGroupDao extends AbstractIdDao<BGSActionGroup>
{
    /**
     * Created in the constructor on the same connection, so its reads and writes go through that
     * connection.
     */
    private UserPermitionsManager userPermitionsManager;

    public BGSActionGroupDao( Connection con)
    {
        super( con, "bgs_action_group");
        userPermitionsManager = new UserPermitionsManager( con);
    }

    public List<BGSActionGroup> getList() throws SQLException
    {
        return list( null, null);
    }

    /**
     * Expects a ready-made comma-separated id list, which is pasted straight into IN (...); for
     * example "1,4" gives WHERE id IN (1,4). Blank input returns an empty list without querying.
     */
    public List<BGSActionGroup> getByIds( String actionGroupIds) throws SQLException
    {
        List<BGSActionGroup> result = new ArrayList<>();

        if( Utils.isBlankString( actionGroupIds))
            return result;

        String query = "SELECT * FROM " + tableName + " WHERE id IN (" + actionGroupIds + ")";

        try(Statement statement = con.createStatement())
        {
            try(ResultSet rs = statement.executeQuery( query))
            {
                while( rs.next())
                    result.add( getFromRS( rs));
            }
        }

        return result;
    }

    @Override
    protected BGSActionGroup getFromRS( ResultSet rs) throws SQLException
    {
        BGSActionGroup actionGroup = new BGSActionGroup();

        int id = rs.getInt( "id");
        actionGroup.setId( id);
        actionGroup.setTitle( rs.getString( "title"));
        // Makes one extra getActions call for every row, so listing n groups makes n such calls.
        actionGroup.setActions( userPermitionsManager.getActions( id, false));

        return actionGroup;
    }

    @Override
    protected void updateImpl( BGSActionGroup actionGroup) throws SQLException
    {
        List<String> fields = Arrays.asList( "title", "bgs_action_ids");
        try( PreparedStatement ps = prepareStatement( actionGroup, fields);)
        {
            // Example: actions with ids "a" and "b" are stored as "a,b"; a null action list is
            // stored as an empty string.
            String actions = Optional.ofNullable( actionGroup.getActions())
                    .map( a -> a.stream().map( BGSAction::getId).collect( Collectors.joining( ",")))
                    .orElse( "");

            int index = 1;
            ps.setString( index++, actionGroup.getTitle());
            ps.setString( index++, actions);
            executeUpdate( actionGroup, index, ps);
        }

        // Runs only after executeUpdate, using the group's id as it stands at that point.
        userPermitionsManager.updateUserActions( actionGroup.getId(), actionGroup.getActions(), false);
    }

}
