/*
 * Replaces a user's permission set and group membership with the comma-separated id lists sent in
 * the request. doAction reads uid and the two lists. For each link table it deletes every row of
 * that user, then inserts one row per token, so the stored sets end up equal to the lists sent.
 * Nothing changes unless all three parameters are present and uid is positive.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.util.StringTokenizer;

/**
 * сохранение состава полномочий и групп пользователя
 */
public class ActionUpdateUserActionsAndGroups extends ActionBase
{
    @Override
	public void doAction() throws Exception
    {
        int uid = getIntParameter("uid", -1);
        String actions = getParameter("actions", null);
        String groups = getParameter("groups", null);

        // An empty string for actions or groups passes this check and clears that table's rows for
        // the user, with nothing inserted, while a missing parameter leaves both tables untouched.
        if(uid > 0 && actions != null && groups != null)
        {
            // Deleting before inserting is what makes this a replacement; without it, re-sent ids
            // would be added again alongside the rows already stored.
            deleteUserActions(uid);
            insertUserActions(uid, actions);

            deleteUserGroups(uid);
            insertUserGroups(uid, groups);
        }
    }

    private void deleteUserActions(int uid) throws Exception
    {
        String query = "DELETE FROM user_user_access WHERE user_id=?";
        try(PreparedStatement ps = con.prepareStatement(query))
        {
            ps.setInt(1, uid);
            ps.executeUpdate();
        }
    }

    private void insertUserActions(int uid, String actions) throws Exception
    {
        String query = "INSERT INTO user_user_access VALUES ( ?, ? )";
        try(PreparedStatement ps = con.prepareStatement(query))
        {
            // uid is bound once and stays set across every execution in the loop, and only the
            // second parameter changes per token.
            ps.setInt(1, uid);
            // StringTokenizer skips empty tokens, so "3,,5" inserts rows for 3 and 5 only, and
            // trim turns a token like " 5" into "5".
            StringTokenizer st = new StringTokenizer(actions, ",");
            while(st.hasMoreTokens())
            {
                String actionId = st.nextToken().trim();
                ps.setString(2, actionId);
                ps.executeUpdate();
            }
        }
    }

    private void deleteUserGroups(int uid) throws Exception
    {
        String query = "DELETE FROM user_group_member WHERE user_id=?";
        try(PreparedStatement ps = con.prepareStatement(query))
        {
            ps.setInt(1, uid);
            ps.executeUpdate();
        }
    }

    private void insertUserGroups(int uid, String groups) throws Exception
    {
        String query = "INSERT INTO user_group_member VALUES ( ?, ? )";
        try(PreparedStatement ps = con.prepareStatement(query))
        {
            // Same pattern as the actions insert: the user id is bound once, and each trimmed
            // group token gets its own executed insert.
            ps.setInt(1, uid);
            StringTokenizer st = new StringTokenizer(groups, ",");
            while(st.hasMoreTokens())
            {
                String groupId = st.nextToken().trim();
                ps.setString(2, groupId);
                ps.executeUpdate();
            }
        }
    }
}
