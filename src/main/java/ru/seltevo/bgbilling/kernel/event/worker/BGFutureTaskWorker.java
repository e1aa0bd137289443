/*
 * Runs a daemon polling loop that, about every checkPeriod seconds, loads the tasks returned by
 * BGFutureTaskDao.listForRun and publishes a BGFutureTaskEvent for each through the shared
 * EventProcessor. The loop wakes every five seconds, and setRun(false) ends it at the next check
 * of the flag.
 */
package ru.seltevo.bgbilling.kernel.event.worker;

import java.sql.Connection;
import java.time.LocalDateTime;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.BGFutureTaskEvent;
import ru.seltevo.bgbilling.kernel.server.bean.enums.KernelSetupKeys;
import ru.seltevo.bgbilling.kernel.task.common.bean.BGFutureTask;
import ru.seltevo.bgbilling.kernel.task.server.bean.BGFutureTaskDao;
import ru.seltevo.bgbilling.server.util.Setup;

public class BGFutureTaskWorker extends Thread {
    private boolean run = true;
    private int checkPeriod = Setup.getSetup().getInt(KernelSetupKeys.FUTURE_TASK_CHECK_PERIOD);
    /**
     * Starting ten days back makes the first pass query at once.
     */
    private LocalDateTime lastRun = LocalDateTime.now().minusDays(10);

    public BGFutureTaskWorker() {
        setDaemon(true);
        // Registers this instance in the shared Setup under a fixed key.
        Setup.getSetup().putObject("bg-future-task-worker", this);
    }

    public void setRun(boolean run) {
        this.run = run;
    }

    @Override
    public void run() {
        while (run) {
            LocalDateTime checkTime = LocalDateTime.now();
            // With checkPeriod 60 and lastRun at 12:00:00, a pass runs only once the time is past
            // 12:01:00; with five-second sleeps, passes come about every 60 to 65 seconds.
            if (lastRun.isBefore(checkTime.minusSeconds(checkPeriod))) {
                try (Connection con = Setup.getSetup().getDBConnectionFromPool()) {
                    BGFutureTaskDao futureTaskDao = new BGFutureTaskDao(con);
                    EventProcessor eventProcessor = EventProcessor.getInstance();
                    for (BGFutureTask futureTask : futureTaskDao.listForRun())
                        eventProcessor.publish(new BGFutureTaskEvent(futureTask));
                    // This is set only after every task is published. A failure leaves lastRun
                    // unchanged, so the query is retried after the next sleep.
                    lastRun = checkTime;
                } catch (Exception ex) {
                    BGLogger.error(ex);
                }
            }
            try {
                sleep(5000);
            } catch (InterruptedException ex) {
                // An interrupt is only logged and the loop goes on; just the run flag stops it.
                BGLogger.error(ex);
            }
        }
    }
}
