/*
 * Answers with a "list" of tariff plan trees that contain the tree of module mid, sorted by plan
 * title. Each row becomes a list item of tree id and plan title.
 */
package seltevo.billing.server.tariff.action;

import seltevo.billing.server.tariff.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.w3c.dom.Element;

/**
 * Деревья тарифных планов, в которых есть дерево модуля mid; showUsed=1 - только используемые планы.
 */
public class ActionTreesWithModuleList extends ActionBase
{

    @Override
    public void doAction() throws Exception
    {
        // Only the fixed text " AND tp.actual=1" depends on showUsed, so the request value never
        // enters the SQL; any value but "1" leaves the filter off.
        String query = "SELECT tp.tree_id, tp.title FROM tariff_plan AS tp"
                       + " INNER JOIN module_tariff_tree AS mtt ON mtt.tree_id=tp.tree_id"
                       + " WHERE mtt.mid=?" + ("1".equals(getParameter("showUsed")) ? " AND tp.actual=1" : "")
                       + " ORDER BY tp.title";

        Element list = createElement(rootNode, "list");
        try (PreparedStatement ps = con.prepareStatement(query))
        {
            ps.setInt(1, mid);
            try (ResultSet rs = ps.executeQuery())
            {
                while (rs.next())
                {
                    addListItem(list, rs.getInt(1), rs.getString(2));
                }
            }
        }
    }
}
