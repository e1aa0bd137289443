/*
 * Returns one contract service record for editing, along with the service tree for the current
 * module. With id "new" the "service" element is left without attributes, so the form opens empty.
 * Any other id is looked up in contract_service.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.w3c.dom.Element;

import ru.seltevo.common.TimeUtils;

public class ActionContractService extends ActionBase
{
    @Override
    public void doAction() throws Exception
    {
        String id = getParameter("id");
        int onlyUsing = getIntParameter("onlyUsing", 0);

        // Without an "id" parameter nothing is written, not even the service tree.
        if (id != null)
        {
            Element service = createElement(rootNode, "service");

            if (!"new".equals(id))
            {
                String query = "SELECT sid, date1, date2, comment FROM contract_service WHERE id=?";

                try (PreparedStatement ps = con.prepareStatement(query))
                {
                    ps.setString(1, id);

                    try (ResultSet rs = ps.executeQuery())
                    {
                        // Each row overwrites the same attributes, so the last row wins, and an id
                        // that matches no row leaves the element bare.
                        while (rs.next())
                        {
                            service.setAttribute("sid", rs.getString("sid"));
                            service.setAttribute("date1", TimeUtils.formatDate(rs.getDate("date1")));
                            service.setAttribute("date2", TimeUtils.formatDate(rs.getDate("date2")));
                            service.setAttribute("comment", rs.getString("comment"));
                        }
                    }
                }
            }

            // The tree is built for the current module, and onlyUsing defaults to 0 when the
            // parameter is absent.
            treeServices(mid, onlyUsing);
        }
    }
}
