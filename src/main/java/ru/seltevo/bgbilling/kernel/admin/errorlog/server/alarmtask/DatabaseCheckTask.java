/*
 * Watches replication lag on every configured slave database and raises alarms when it grows too
 * large. doTask runs at most once per interval and then makes two passes over the slaves. The
 * first pass only warns when lag passes one threshold. The second pass turns a slave off when lag
 * passes another threshold and turns it back on once lag falls again. Both passes read and write
 * the same per-slave "not behind master" flag kept by Setup, and that flag decides which alarm
 * fires and whether the slave is used. Each alarm message adds the slave's process list and InnoDB
 * status as diagnostic text.
 */
package ru.seltevo.bgbilling.kernel.admin.errorlog.server.alarmtask;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Set;

import ru.seltevo.bgbilling.kernel.admin.errorlog.common.bean.AlarmErrorMessage;
import ru.seltevo.bgbilling.kernel.admin.errorlog.server.AlarmSender;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;

public class DatabaseCheckTask
    extends DefaultAlarmTask
{

    /**
     * Both checks run only when more than SLAVE_CHECK_INTERVAL has passed since the last run, so
     * frequent calls fall through without any queries. The warning pass runs before the disable
     * pass, so a slave that crosses both thresholds in one run still gets a warning, because the
     * disable pass has not yet cleared its flag.
     */
    @Override
    public void doTask()
    {
        long now = System.currentTimeMillis();
        if( now - lastSlaveCheck > SLAVE_CHECK_INTERVAL )
        {
            checkForWarnings();
            checkForDisable();

            // The timestamp is stored only after both passes finish, so an exception thrown out of
            // them leaves it unchanged and the checks run again on the next call.
            lastSlaveCheck = now;
        }
    }

    /**
     * Starts at zero, so the first call to doTask always runs the checks.
     */
    private long lastSlaveCheck = 0;
    private static final long SLAVE_CHECK_INTERVAL = 10*1000;

    /**
     * Выполняет проверку отставания
     */
    private void checkForWarnings()
    {
        // The default of -1 turns the warning pass off, and so does any negative value. Zero warns
        // on any lag above zero seconds.
        int secondForAlarm = setup.getInt("slave.alarm.second.behind.master", -1);
        if (secondForAlarm >= 0)
        {
            Set<String> slaveBaseIds = setup.getSlaveBaseId();
            for (String slaveId : slaveBaseIds)
            {
                // A slave with no pooled connection is skipped for this run without an alarm.
                Connection conSlave = setup.getSlaveConnectionFromPool(slaveId);
                if (conSlave == null)
                {
                    continue;
                }

                try
                {
                    //noinspection SqlResolve
                    String query = "SHOW SLAVE STATUS";
                    try (PreparedStatement ps = conSlave.prepareStatement(query);
                         ResultSet rs = ps.executeQuery())
                    {
                        // No row means replication status is unavailable on this server. The
                        // continue still runs the outer finally, so the connection is closed.
                        if (!rs.next())
                        {
                            continue;
                        }

                        // Passing false means a NULL lag only produces a notice and never changes
                        // the slave's flag.
                        if (checkSecondsNull(slaveId, rs, false))
                        {
                            int secondBehind = rs.getInt("Seconds_Behind_Master");

                            // Only slaves still in use get a lag warning. A slave already switched
                            // off by checkForDisable is reported by that pass instead. For
                            // example, with threshold 10 and a lag of 15 on an active slave, a
                            // warning is attempted.
                            if (Setup.getSetup().isReplicationNotBehindMaster(slaveId) && secondBehind > secondForAlarm)
                            {
                                // One key covers all slaves, so the 60000 ms window passed to
                                // needAlarmSend is shared: a warning for one slave can hold back
                                // another slave's warning within that window.
                                String key = "slave.behind";
                                long time = System.currentTimeMillis();
                                if (AlarmSender.needAlarmSend(key, time, 60000L))
                                {
                                    StringBuilder sb = new StringBuilder(100);
                                    sb.append("Обнаружено отставание Slave БД с идентификатором  '").append(
                                        slaveId)
                                        .append("' на ").append(secondBehind).append(" сек. от Master БД. Величина отставания в секундах, после которого высылается данное сообщение ")
                                        .append("задается переменной конфигурации сервера биллинга 'slave.alarm.second.behind.master'.\n");

                                    processList(conSlave, sb);
                                    innoDBStatus(conSlave, sb);

                                    AlarmSender.sendAlarm(new AlarmErrorMessage(key, "Отставание Slave БД", sb.toString()), time);
                                }
                            }

                        }
                    }
                    catch (SQLException e)
                    {
                        // A failed status query is reported under its own key with a 300000 ms
                        // window, separately from the lag alarms.
                        String key = "slave.check";
                        String message = "Ошибка проверки статуса Slave БД с идентификатором '"+
                            slaveId + "'. Возможно, необходима превилегия 'REPLICATION CLIENT' доступа к Slave БД.";

                        AlarmSender.sendAlarm(key, 300000L,
                            "Ошибка проверки статуса Slave БД",
                            message, e);
                    }
                }
                finally
                {
                    ServerUtils.closeConnection(conSlave);
                }
            }
        }
    }

    /**
     * Appends a tab-separated table of the server's current sessions to the alarm text. A SQL NULL
     * in any column is appended as the text "null".
     */
    private static void processList(Connection con, StringBuilder sb)
    {
        try
        {
            sb.append("\nProcess list:\n");
            sb.append("id").append('\t')
                .append("host").append('\t')
                .append("db").append('\t')
                .append("command").append('\t')
                .append("time").append('\t')
                .append("state").append('\t')
                .append("info").append('\n');

            try (Statement stmt = con.createStatement();
                ResultSet rs = stmt.executeQuery("SHOW PROCESSLIST"))
            {
                while (rs.next())
                {
                    sb.append(rs.getString("id")).append('\t')
                        .append(rs.getString("host")).append('\t')
                        .append(rs.getString("db")).append('\t')
                        .append(rs.getString("command")).append('\t')
                        .append(rs.getString("time")).append('\t')
                        .append(rs.getString("state")).append('\t')
                        .append(rs.getString("info")).append('\n');
                }
            }
        }
        catch (Throwable e)
        {
            sb.append(e.getMessage());
        }
    }

    /**
     * Appends every row of the InnoDB engine status report. Errors are turned into text in the
     * same way as in processList.
     */
    private static void innoDBStatus(Connection con, StringBuilder sb)
    {
        try
        {
            sb.append("\n\nInnoDB status:\n");

            try (Statement stmt = con.createStatement();
                ResultSet rs = stmt.executeQuery("SHOW ENGINE INNODB STATUS"))
            {
                while (rs.next())
                {
                    sb.append(rs.getString("status")).append("\n");
                }
            }
        }
        catch (Throwable e)
        {
            sb.append(e.getMessage());
        }
    }

    /**
     * Выполняет проверку отключения
     */
    private void checkForDisable()
    {
        // The default of -1 turns the disable pass off. Otherwise this value works as a two-way
        // switch: lag above it turns the slave off, and lag at or below it turns the slave back
        // on.
        int secondForDisable = setup.getInt("slave.disable.second.behind.master", -1);
        if (secondForDisable >= 0)
        {
            Set<String> slaveBaseIds = setup.getSlaveBaseId();
            for (String slaveId : slaveBaseIds)
            {

                Connection conSlave = setup.getSlaveConnectionFromPool(slaveId);
                if (conSlave == null)
                {
                    continue;
                }

                try
                {
                    //noinspection SqlResolve
                    String query = "SHOW SLAVE STATUS";
                    try (PreparedStatement ps = conSlave.prepareStatement(query);
                        ResultSet rs = ps.executeQuery())
                    {
                        if (!rs.next())
                        {
                            continue;
                        }

                        // Passing true means a NULL lag on an active slave also turns that slave
                        // off inside checkSecondsNull.
                        if (checkSecondsNull(slaveId, rs, true))
                        {
                            int secondBehind = rs.getInt("Seconds_Behind_Master");

                            // Example with threshold 30: a lag of 31 takes this branch, while a
                            // lag of exactly 30 goes to the re-enable branch.
                            if (secondBehind > secondForDisable)
                            {
                                if (Setup.getSetup().isReplicationNotBehindMaster(slaveId))
                                {
                                    String key = "slave.disable";
                                    long time = System.currentTimeMillis();
                                    // The flag is cleared only when this alarm is actually sent.
                                    // If needAlarmSend refuses, the slave stays in use until a
                                    // later run gets through.
                                    if (AlarmSender.needAlarmSend(key, time, 60000L))
                                    {
                                        StringBuilder sb = new StringBuilder(100);
                                        sb.append("Обнаружено критическое отставание Slave БД с идентификатором  '").append(
                                            slaveId)
                                            .append("' на ").append(secondBehind).append(" сек. от Master БД! Все дальнейшие обращения будут выполняться к Master базе. ")
                                            .append("Как только отставание от Master базы станет ниже критического, соединения будут восстановлены.\n")
                                            .append("Величина отставания в секундах, после которого прекращается доступ к Slave-базам задается переменной конфигурации сервера биллинга 'slave.disable.second.behind.master'.\n");

                                        processList(conSlave, sb);
                                        innoDBStatus(conSlave, sb);

                                        AlarmSender.sendAlarm(new AlarmErrorMessage(key, "Критическое отставание Slave БД", sb.toString()), time);

                                        // After this call the warning pass skips this slave, and
                                        // only the else branch below can turn it back on.
                                        Setup.getSetup().setReplicationNotBehindMaster(slaveId, false);
                                    }
                                }
                            }
                            else
                            {
                                // A slave is turned back on only when its lag is known and is not
                                // above the threshold. A NULL lag never reaches this branch.
                                if (!Setup.getSetup().isReplicationNotBehindMaster(slaveId))
                                {
                                    String key = "slave.enable";
                                    long time = System.currentTimeMillis();
                                    if (AlarmSender.needAlarmSend(key, time, 60000L))
                                    {
                                        String message = "Устранено критическое отставание Slave БД с идентификатором  '"+ slaveId
                                            + "' от Master БД. Соединение с данной Slave базой вновь используется. ";

                                        AlarmSender.sendAlarm(new AlarmErrorMessage(key, "Восстановлена работа со Slave БД", message), time);

                                        // As with disabling, the flag is restored only when the
                                        // recovery alarm is sent.
                                        Setup.getSetup().setReplicationNotBehindMaster(slaveId, true);
                                    }
                                }

                            }
                        }
                    }
                    catch (SQLException e)
                    {
                        String key = "slave.check";
                        String message = "Ошибка проверки статуса Slave БД с идентификатором '"+
                            slaveId + "'. Возможно, необходима превилегия 'REPLICATION CLIENT' доступа к Slave БД.";

                        AlarmSender.sendAlarm(key, 300000L,
                            "Ошибка проверки статуса Slave БД",
                            message, e);
                    }
                }
                finally
                {
                    ServerUtils.closeConnection(conSlave);
                }
            }
        }
    }

    /**
     * Returns true only when the slave reports a non-NULL lag, so the caller can read it as a
     * number. A NULL lag, which is reported when replication is not running, or any exception
     * returns false, and the caller then skips the slave for this run.
     */
    private boolean checkSecondsNull(String slaveId, ResultSet rs, boolean disable)
    {
        try
        {
            // getInt would turn a NULL into 0, so the check is done with getString. Otherwise a
            // broken replication link would look like zero lag.
            if (rs.getString("Seconds_Behind_Master") != null)
            {
                return true;
            }
            else
            {
                // The notice is sent only for a slave that is still in use. Once a slave is turned
                // off, repeated NULL readings stay silent.
                if (Setup.getSetup().isReplicationNotBehindMaster(slaveId))
                {
                    String key = "unknown.slave.error";

                    if (disable)
                    {
                        // The two passes use different keys, so the disable pass's notice is not
                        // held back by the warning pass's notice sent moments earlier in the same
                        // run.
                        key += ".disable";
                    }

                    long time = System.currentTimeMillis();
                    if (AlarmSender.needAlarmSend(key, time, 60000L))
                    {
                        String message =
                            "Неудается получить информацию об отставании Slave БД с идентификатором '"+
                                slaveId + "'. Отставание репликации от Master базы неизвестно (NULL), вероятнее всего потеряно соединение междуданной Slave базой и Master'ом. ";

                        if (disable)
                        {
                            message += "\n\nДанная Slave БД была отключена!";

                            // As in checkForDisable, the slave is marked unused only if the alarm
                            // is actually sent.
                            Setup.getSetup().setReplicationNotBehindMaster(slaveId, false);
                        }

                        AlarmSender.sendAlarm(new AlarmErrorMessage(
                            key, "Ошибка проверки статуса Slave БД",
                            message), time);
                    }
                }
                return false;
            }
        }
        catch (Exception ex)
        {
            // Errors reading the row are only logged, and no alarm is sent for them.
            log.error(ex.getMessage(), ex);
            return false;
        }
    }
}
