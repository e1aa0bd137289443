/*
 * Runs when the scheduler fires at a reserve's end date, and closes that reserve through
 * ReserveService using the id saved when the job was scheduled.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.server.dao;

import java.util.concurrent.Callable;

import ru.seltevo.bgbilling.kernel.contract.balance.common.service.ReserveService;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Utils;
import ru.seltevo.oss.kernel.job.server.JobContext;

public class ReserveJob implements Callable<Object> {
    @Override
    public Object call() throws Exception {
        JobContext context = JobContext.get();
        ParameterMap map = context.getJobParams();
        // A missing or unparsable id becomes -1, so no close is attempted.
        int reserveId = Utils.parseInt(map.get("reserveId"), -1);
        if (reserveId > 0) {
            context.newService(ReserveService.class, 0).closeReserve(reserveId);
        }
        return null;
    }
}
