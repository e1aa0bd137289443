/*
 * Adds to the shared action base a helper that lists assignable actions as module elements with
 * item children under the root node. getModulesActions first emits one module per installed module
 * for its type-2 actions, then a single kernel module for type-1 actions. Any item whose id
 * appears in the given list gets selected="1", which lets a form show the current choice.
 */
package seltevo.billing.server.admin.action.base;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Base admin action; can output the module and kernel action lists
 */
abstract public class ActionBase extends seltevo.billing.server.ActionBase
{
    /**
     * Module actions come out before the kernel module because of this call order.
     */
    protected void getModulesActions(List<String> selectedActions) throws SQLException {
        loadModuleActions(selectedActions);
        loadKernelActions(selectedActions);
    }

    private void loadModuleActions(List<String> selectedActions) throws SQLException{
        // Rows are sorted by module name so that each module's actions arrive consecutively, which
        // the grouping loop below relies on.
        String query = "SELECT t1.title, t1.name, t2.id, t2.description FROM installed_modules AS t1, user_module_action AS t2 WHERE t1.name=t2.module AND t2.type=2 ORDER BY t1.name";
        try(PreparedStatement ps = con.prepareStatement(query); ResultSet rs = ps.executeQuery()) {
            Element module = null;
            String lastModule = "";
            while (rs.next()) {
                // A new module element is opened only when the title differs from the previous
                // row's, e.g. titles A, A, B give two module elements holding two items and one
                // item.
                if(!lastModule.equals(rs.getString(1)) ) {
                    lastModule = rs.getString(1);
                    module = createElement(rootNode, "module");
                    module.setAttribute("title", rs.getString(1));
                    module.setAttribute("name", rs.getString(2));
                }

                Element item = createElement(module, "item");
                String actionID = rs.getString(3);
                item.setAttribute("id",  actionID);
                  item.setAttribute("title", rs.getString(4));
                // contains on a List scans it linearly, once per action row.
                if(selectedActions.contains(actionID))
                    item.setAttribute("selected", "1");
            }
        }
    }

    private void loadKernelActions(List<String> selectedActions) throws SQLException{
        String query = "SELECT id, description FROM user_module_action WHERE type=1";
        try(PreparedStatement ps = con.prepareStatement(query)) {
        	// The kernel module element is created before the query runs, so it appears even when
        	// there are no type-1 actions.
        	Element module = createElement(rootNode, "module");
            module.setAttribute("name", "kernel");
            module.setAttribute("title", "Основной модуль");
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String actionID = rs.getString(1);
                    Element item = createElement(module, "item");
                    item.setAttribute("id", actionID);
                    item.setAttribute("title", rs.getString(2));
                    if(selectedActions.contains(actionID))
                        item.setAttribute("selected", "1");
                }
            }
        }
    }
}
