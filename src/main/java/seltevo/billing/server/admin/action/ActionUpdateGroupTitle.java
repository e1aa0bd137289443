/*
 * Creates a user group or renames one: a negative or missing id inserts a new user_group row with
 * the title, while any other id updates gr_name for that gr_code.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.PreparedStatement;

public class ActionUpdateGroupTitle
    extends ActionBase
{
    @Override
    public void doAction()
        throws Exception
    {
        int id = getIntParameter( "id", -1 );
        String title = getParameter( "title", null );
        
        // Without a title the request does nothing and reports no error.
        if (title == null)
        {
            return;
        }
        
        if (id < 0)
        {
            insertGroup(title);
        } else
        {
            updateGroupTitle(id, title);
        }
    }
    
    private void insertGroup(String title)
        throws Exception
    {
        String query = "INSERT INTO user_group ( gr_name ) VALUES ( ? )";
        
        try (PreparedStatement ps = con.prepareStatement( query)) {
            ps.setString( 1, title );
            ps.executeUpdate();
        }
    }
    
    private void updateGroupTitle(int id, String title)
        throws Exception
    {
        String query = "UPDATE user_group SET gr_name=? WHERE gr_code=?";
        try (PreparedStatement ps = con.prepareStatement( query )) {
            ps.setString(1, title);
            // An id with no matching gr_code updates no rows and raises nothing.
            ps.setInt(2, id);
            ps.executeUpdate();
        }
    }
}
