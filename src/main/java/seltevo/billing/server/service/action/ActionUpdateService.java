/*
 * Creates or updates one row of the service table from request parameters: the id "new" inserts a
 * row, and any other id updates the row with that id.
 */
package seltevo.billing.server.service.action;

import seltevo.billing.server.service.action.base.ActionBase;

import java.sql.PreparedStatement;

import ru.seltevo.bgbilling.common.BGMessageException;

public class ActionUpdateService extends ActionBase {

    @Override
    public void doAction() throws Exception {

        String id = getParameter("id");
        String title = getParameter("title");
        final int moduleId = getIntParameter("mid", -1);
        final boolean isusing = getBooleanParameter("isusing", false);
        // id and title must be present and mid must not be negative; mid 0 passes this check.
        if (id == null || title == null || moduleId < 0) {
            throw new BGMessageException("id (" + id + ") == null || title (" + title + ") == null || mid (" + moduleId + ") < 0");
        }

        // A title that is blank after trimming is replaced with a fixed placeholder, so the stored
        // title is never empty.
        title = (title.trim().length() == 0) ? "не определенно" : title.trim();

        // The literal id "new" selects insert and leaves the row id to the database; isusing is
        // false when the parameter is absent.
        if ("new".equals(id)) {
            final String insert = "INSERT INTO service (title, mid, isusing) VALUES (?, ?, ?)";
            try (PreparedStatement ps = con.prepareStatement(insert)) {
                ps.setString(1, title);
                ps.setInt(2, moduleId);
                ps.setBoolean(3, isusing);
                ps.executeUpdate();
            }
        } else {
            final String update = "UPDATE service SET title=?, mid=?, isusing=? WHERE id=?";
            try (PreparedStatement ps = con.prepareStatement(update)) {
                ps.setString(1, title);
                ps.setInt(2, moduleId);
                ps.setBoolean(3, isusing);
                // id is bound as the string received; an id that matches no row updates nothing
                // and raises no error.
                ps.setString(4, id);
                ps.executeUpdate();
            }
        }
    }
}
