/*
 * Replaces the set of child groups of a user group: every user_group_entry row with that parent is
 * deleted, then one row is inserted per comma-separated child code, so the delete must run before
 * the inserts.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.util.StringTokenizer;

public class ActionUpdateChildGroups
    extends ActionBase
{
    @Override
    public void doAction()
        throws Exception
    {
        int gid = getIntParameter( "gid", -1 );
        String childs = getParameter( "childs" );
        
        // Nothing changes unless gid is positive and childs is present; an empty childs string
        // clears all children.
        if (gid > 0 && childs != null)
        {
            deleteChildGroups(gid);
            insertChildGroups(gid, childs);
        }
    }
    
    private void deleteChildGroups(int gid)
        throws Exception
    {
        String query = "DELETE FROM user_group_entry WHERE parent_gr_code=?";
        try (PreparedStatement ps = con.prepareStatement( query )) {
            ps.setInt( 1, gid );
            ps.executeUpdate();
        }
    }
    
    private void insertChildGroups(int gid, String childs)
        throws Exception
    {
        String query = "INSERT INTO user_group_entry (gr_code, parent_gr_code) VALUES (?, ?)";
        try (PreparedStatement ps = con.prepareStatement( query )) {
            
            // The parent is bound once and reused for every insert while only the child code
            // changes; a non-numeric token throws after the delete has already run.
            ps.setInt( 2, gid );
            StringTokenizer st = new StringTokenizer( childs, ",");
            while( st.hasMoreTokens() ) {
                String childCode = st.nextToken().trim();
                ps.setInt( 1, Integer.parseInt(childCode) );
                ps.executeUpdate();
            }
        }
    }
}
