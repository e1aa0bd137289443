/*
 * Deletes a scheduled task definition, chosen by the "id" request parameter, from scheduled_tasks
 * and then publishes a ScheduledTaskReloadEvent.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.PreparedStatement;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.system.ScheduledTaskReloadEvent;

public class ActionDeleteScheduledTask extends ActionBase {

    @Override
    public void doAction() throws Exception {
        int id = getIntParameter("id", -1);

        // Id 0 is accepted; only a negative id or a missing one (default -1) is rejected.
        if (id < 0) {
            throw new BGIllegalArgumentException();
        }
        deleteScheduledTask(id);
        // The event is published after the delete statement has run without an exception, and it
        // is sent even when no row matched the id.
        EventProcessor.getInstance().publish(new ScheduledTaskReloadEvent());
    }

    private void deleteScheduledTask(int id) throws Exception {
        String query = "DELETE FROM scheduled_tasks where id=?";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, id);
            ps.executeUpdate();
        }
    }
}
