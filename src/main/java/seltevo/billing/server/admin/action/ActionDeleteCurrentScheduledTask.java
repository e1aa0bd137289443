/*
 * Deletes the currently running instance of a scheduled task, chosen by the "id" request
 * parameter, through SchedulerDao.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.task.server.dao.SchedulerDao;

public class ActionDeleteCurrentScheduledTask extends ActionBase {

    @Override
    public void doAction() throws Exception {
        int id = getIntParameter("id", -1);

        // Id 0 is accepted; only a missing id (default -1) or a negative id is rejected.
        if (id < 0) {
            throw new BGIllegalArgumentException();
        }
        new SchedulerDao(con).deleteCurrentRunTask(id);
    }
}
