/*
 * Returns the full message data of one error log entry as text inside a message element; the month
 * table is chosen from mid and date1 in the same way as in the error list.
 */
package seltevo.billing.server.service.action;

import seltevo.billing.server.service.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.XMLUtils;

public class ActionErrorLogMsg extends ActionBase {

    @Override
    public void doAction() throws Exception {

        final int id = getIntParameter("id", -1);
        final int moduleId = getIntParameter("mid", -1);
        final Date date1 = getDateParameter("date1", null);

        final Element message = createElement(rootNode, "message");

        // date1 must fall in the month the entry was listed from; otherwise the id is looked up in
        // a different month's table.
        final String yyyymm = TimeUtils.format((date1 == null) ? new Date() : date1, "yyyyMM");
        final String tableName = ((moduleId == 0) ? "contract_error_" : "data_log_error_") + yyyymm;
        // If the table is missing or no row has this id (a missing id defaults to -1), the message
        // element stays empty.
        if (ServerUtils.tableExists(con, tableName)) {
            final String query = "SELECT msg_data FROM " + tableName + " WHERE id=?";
            try (PreparedStatement ps = con.prepareStatement(query)) {
                ps.setInt(1, id);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        XMLUtils.createTextNode(message, rs.getString(1));
                    }
                }
            }
        }
    }

}
