/*
 * Supplies the filter lists for a log viewer: users, modules and module actions, each under its
 * own element of rootNode. The users and modules lists begin with an "any" entry, with ids "-2"
 * and "-" respectively. Fixed module names are added before the rows from the module table.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.w3c.dom.Element;

public class ActionLogViewer extends ActionBase
{
    @Override
	public void doAction() throws Exception
    {
        Element users = createElement(rootNode, "users");
        addListItem(users,"-2","Любой");
        loadUsers(users);

        Element modules = createElement(rootNode, "modules");
        // These four fixed entries are added before the table rows. A module row with one of these
        // names is not deduplicated against them.
        addListItem(modules, "-", "Любой");
        addListItem(modules, "admin", "admin");
        addListItem(modules, "tariff", "tariff");
        addListItem(modules, "service", "service");
        addListItem(modules, "contract", "contract");
        loadModules(modules);


        Element actions = createElement(rootNode, "actions");
        loadActions(actions);
    }

    private void loadUsers(Element users) throws Exception{
        // Each user's title is built as "login [ name ]"; rows are ordered by login.
        String query = "SELECT id, concat( login, ' [ ', name, ' ]' ) FROM user ORDER BY login";
        try(PreparedStatement ps = con.prepareStatement(query); ResultSet rs = ps.executeQuery()) {
            while(rs.next()){
                addListItem(users, rs.getString(1), rs.getString(2));
            }
        }
    }

    private void loadModules(Element modules) throws Exception{
        // DISTINCT applies to the name and title pair, so one name with two titles appears twice.
        String query = "SELECT DISTINCT name, title FROM module ORDER BY title";
        try(PreparedStatement ps = con.prepareStatement(query); ResultSet rs = ps.executeQuery()) {
            while(rs.next()){
                addListItem(modules, rs.getString(1), rs.getString(2));
            }
        }
    }

    private void loadActions(Element actions) throws Exception{
        String query = "SELECT id, description, module, action FROM user_module_action ORDER BY description";
        try(PreparedStatement ps = con.prepareStatement(query); ResultSet rs = ps.executeQuery()) {
            while(rs.next()){
                Element element = createElement(actions, "item");
                element.setAttribute("id", rs.getString(1));
                // The title combines the module and action columns as "module + action". The
                // description is written separately as des.
                element.setAttribute("title", rs.getString(3) + " + " + rs.getString(4));
                element.setAttribute("mod", rs.getString(3));
                element.setAttribute("des", rs.getString(2));
                element.setAttribute("act", rs.getString(4));
            }
        }
    }
}
