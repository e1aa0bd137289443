/*
 * Builds a test server home whose setup declares one slave database on the main database's host,
 * served by a freshly created user with no grants. It then finds the scheduled task that lists
 * DatabaseCheckTask among its dependent tasks, runs it the way the scheduler does, and checks that
 * an alarm under the "slave.check" key was just sent. The user is dropped, and the global Setup
 * and the bgbilling.home property are restored, in nested finally blocks.
 */
package ru.seltevo.bgbilling.kernel.admin.errorlog.server.alarmtask;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Statement;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.kernel.admin.errorlog.server.AlarmSender;
import ru.seltevo.bgbilling.kernel.task.server.bean.RunTaskDataManager;
import ru.seltevo.bgbilling.kernel.task.server.bean.TaskData;
import ru.seltevo.bgbilling.server.util.Setup;

import seltevo.billing.server.TestServer;

/**
 * Проверка Slave БД стоит в расписании планировщика каждую минуту и оповещает об ошибке проверки slave-базы
 * (у её пользователя нет привилегии REPLICATION CLIENT).
 */
public class DatabaseCheckTaskTest
{
    @Test
    public void scheduledCheckAlarmsOnSlaveError()
        throws Exception
    {
        String url = System.getProperty( "db.url", "jdbc:mariadb://127.0.0.1:3306/billing" );
        Setup previous = Setup.getSetup();
        Setup setup = TestServer.home( "alarm-test", "db.slave.1.url=" + url.substring( 0, url.indexOf( '/', "jdbc:mariadb://".length() ) + 1 )
            + "\ndb.slave.1.user=alarm_check\ndb.slave.1.pswd=\nslave.alarm.second.behind.master=0" );
        try( Connection con = setup.getDBConnectionFromPool(); Statement st = con.createStatement() )
        {
            // The user is created without privileges, so the slave check fails. IF NOT EXISTS
            // stops a user left over from an earlier run from breaking this statement.
            st.executeUpdate( "CREATE USER IF NOT EXISTS 'alarm_check'@'%'" );
            try
            {
                // as the scheduler reads its tasks
                TaskData taskData = new RunTaskDataManager( con ).getTaskDataForReload().stream()
                    .filter( t -> t.getDependentTasks().stream().anyMatch( d -> DatabaseCheckTask.class.getName().equals( d.getClassName() ) ) )
                    .findFirst().orElseThrow();
                // canWork must be true at the current moment, since the check is scheduled to run
                // every minute.
                assertTrue( taskData.canWork( new GregorianCalendar() ) );
                taskData.init( new GregorianCalendar(), setup );
                taskData.run();

                // needAlarmSend returns false here because the run just sent an alarm under this
                // key within the 300000 ms window passed in.
                assertFalse( AlarmSender.needAlarmSend( "slave.check", System.currentTimeMillis(), 300000L ), "no alarm sent" );
            }
            finally
            {
                st.executeUpdate( "DROP USER 'alarm_check'@'%'" );
            }
        }
        finally
        {
            // Clearing bgbilling.home and restoring the previous Setup keeps later tests off this
            // test home.
            System.clearProperty( "bgbilling.home" );
            Setup.setSetup( previous );
        }
    }
}
