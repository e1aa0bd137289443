/*
 * Job that publishes a close event for one contract period once the job's trigger time has come.
 * It reads the period id from the job parameters, waits until the trigger time, then loads the
 * period through ContractPeriodDao on the job's connection. The event is published only when
 * setSentCloseEventFlag actually changes the row. The loaded period, or null, is returned as the
 * job result.
 */
package ru.seltevo.bgbilling.kernel.contract.period.server.bean;

import java.sql.Connection;
import java.util.concurrent.Callable;

import ru.seltevo.bgbilling.kernel.contract.period.common.bean.ContractPeriod;
import ru.seltevo.bgbilling.kernel.contract.period.server.event.ContractPeriodCloseEvent;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.oss.kernel.job.server.JobContext;

public class ContractPeriodCloseEventJob implements Callable<Object>
{
    /**
     * Key under which the scheduler must pass the id of the period to close.
     */
    public static final String PARAM_CONTRACT_PERIOD_ID = "contractPeriodId";

    @Override
    public Object call() throws Exception
    {
        JobContext context = JobContext.get();
        Connection con = context.getConnection();

        final ParameterMap params = context.getJobParams();

        // Each pass sleeps half of the remaining time, e.g. 10 s left gives 5 s, then 2.5 s, and
        // so on; once under 2 ms remain the division yields 0 and the loop spins until the time
        // passes.
        while (context.getJobTriggerTime().getTime() > System.currentTimeMillis()) {
            Thread.sleep((context.getJobTriggerTime().getTime() - System.currentTimeMillis()) / 2);
        }

        ContractPeriod contractPeriod = null;

        // Defaults to -1 when the parameter is missing; the null check below covers a lookup that
        // finds nothing.
        int contractPeriodId = params.getInt(PARAM_CONTRACT_PERIOD_ID, - 1);

        ContractPeriodDao contractPeriodDao = new ContractPeriodDao(con);
        
        contractPeriod = contractPeriodDao.get(contractPeriodId);

        // событие публикуется, только если флаг отправки удалось выставить (событие еще не отправлялось)
        if(contractPeriod != null && contractPeriodDao.setSentCloseEventFlag(contractPeriod.getId()))
        {
            EventProcessor.getInstance().publish(new ContractPeriodCloseEvent(contractPeriod, 0));
        }

        return contractPeriod;
    }
}
