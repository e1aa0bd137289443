/*
 * Saves a mailing message and the set of eid values linked to it in mail_temp. When id is "new",
 * the next id is computed and a message row plus one mail_temp row per eid are inserted. Otherwise
 * the existing message is updated and its mail_temp rows are deleted and inserted again. The eid
 * parameter is a comma-separated list whose entries are trimmed and parsed one at a time.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.StringTokenizer;

public class ActionUpdateMailTemp extends ActionBase {

    @Override
    public void doAction() throws Exception {
        String subject = getParameter("subject", "");
        String text = getParameter("text", "");
        // Read but not split until the loops below, so an empty string yields no tokens and no
        // mail_temp rows.
        String eid = getParameter("eid", "");
        String id = getParameter("id", "");

        StringTokenizer eidTokenizer = new StringTokenizer(eid, ",");
        String query;

        if ("new".equals(id)) {
            // The next id is max(id) + 1, or 1 when the table is empty; for example a largest id
            // of 7 gives 8.
            query = "SELECT if ( isnull( max(id) ), 1, max(id) + 1 ) FROM mail_list_message";
            // Keeps 1 if the query returns no row.
            int num = 1;

            try (PreparedStatement ps = con.prepareStatement(query); ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    num = rs.getInt(1);
                }
            }

            query = "INSERT INTO mail_list_message ( subject, text, id ) VALUES ( ?, ?, ? )";

            try (PreparedStatement ps = con.prepareStatement(query)) {
                ps.setString(1, subject);
                ps.setString(2, text);
                ps.setInt(3, num);
                ps.executeUpdate();
            }

            // Rows inserted on this path leave dt unset, unlike the update path.
            query = "INSERT INTO mail_temp ( id, eid ) VALUES ( ?, ? )";

            try (PreparedStatement ps = con.prepareStatement(query)) {
                ps.setInt(1, num);

                while (eidTokenizer.hasMoreTokens()) {
                    // Each token is handled on its own: for eid "3, x,5" the rows for 3 and 5 are
                    // inserted, and "x" fails to parse and is skipped after its stack trace is
                    // printed.
                    try {
                        ps.setInt(2, Integer.parseInt(eidTokenizer.nextToken().trim()));
                        ps.executeUpdate();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }
            }

        } else {
            query = "UPDATE  mail_list_message SET subject=?, text=? WHERE id=?";

            try (PreparedStatement ps = con.prepareStatement(query)) {
                ps.setString(1, subject);
                ps.setString(2, text);
                // The id is bound as a string, as it came from the request, not parsed.
                ps.setString(3, id);
                ps.executeUpdate();
            }

            // Clears the old links first so the list below replaces them instead of adding to
            // them.
            try (PreparedStatement ps = con.prepareStatement("DELETE  FROM mail_temp WHERE id=?")) {
                ps.setString(1, id);
                ps.executeUpdate();
            }

            query = "INSERT INTO mail_temp ( id, eid, dt ) VALUES ( ?, ?, NOW() )";
            try (PreparedStatement ps = con.prepareStatement(query)) {
                ps.setString(1, id);

                while (eidTokenizer.hasMoreTokens()) {
                    try {
                        ps.setInt(2, Integer.parseInt(eidTokenizer.nextToken().trim()));
                        ps.executeUpdate();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }
            }
        }
    }
}
