/*
 * Lists the services of one module, sorted by title, as table/data/row elements whose f0, f1 and
 * f2 attributes hold id, title and isusing.
 */
package seltevo.billing.server.service.action;

import seltevo.billing.server.service.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.w3c.dom.Element;

/**
 * Список услуг системы.
 */
public class ActionGetServices extends ActionBase {

    @Override
    public void doAction() throws Exception {
        final int moduleId = getIntParameter("mid", -1);
        // A missing or non-positive mid adds nothing to the response, not even the table element.
        if(moduleId > 0) {
            final Element table = createElement(rootNode, "table");
            final Element data = createElement(table, "data");
            final String query = "SELECT id, title, isusing FROM service WHERE mid = ? ORDER BY title";
            try (PreparedStatement ps = con.prepareStatement(query)) {
                ps.setInt(1, moduleId);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        final Element row = createElement(data, "row");
                        row.setAttribute("f0", rs.getString(1));
                        row.setAttribute("f1", rs.getString(2));
                        row.setAttribute("f2", rs.getString(3));
                    }
                }
            }
        }
    }

}
