/*
 * Adds a users node to the response and, under it, one user element per row of the user table,
 * sorted by name. Each element carries the id, login, name, description and status columns as
 * attributes.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.ResultSet;
import java.sql.Statement;

import org.w3c.dom.Element;

/**
 * список пользователей
 */
public class ActionUserList extends ActionBase
{
    @Override
	public void doAction() throws Exception
    {
        Element users = createElement(rootNode, "users");
        loadUsers(users);
    }

    private void loadUsers(Element users) throws Exception
    {
        String query = "SELECT id, login, name, descr, status FROM user ORDER BY name";
        // The statement and result set are both closed by try-with-resources, even if building an
        // element fails mid-loop.
        try(Statement st = con.createStatement(); ResultSet rs = st.executeQuery(query)) {
	        while (rs.next())
	        {
	            Element user = createElement(users, "user");
	            user.setAttribute("id", rs.getString(1));
	            user.setAttribute("login", rs.getString(2));
	            user.setAttribute("name", rs.getString(3));
	            user.setAttribute("descr", rs.getString(4));
	            // title is filled from column 3, the same name value written above, so both
	            // attributes always match.
	            user.setAttribute("title", rs.getString(3));
	            user.setAttribute("status", rs.getString(5));
	        }
        }
    }
}
