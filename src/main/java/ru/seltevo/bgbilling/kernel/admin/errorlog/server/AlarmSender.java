/*
 * Sends error alarms to the server log and to mail recipients from the setup, rate-limited per
 * key. sendAlarm with a key and period first asks needAlarmSend, then builds an AlarmErrorMessage
 * and hands it to the unconditional sendAlarm. That last overload checks the setup switches on
 * every call. LAST_SEND is static and shared by all threads.
 */
package ru.seltevo.bgbilling.kernel.admin.errorlog.server;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.kernel.admin.errorlog.common.bean.AlarmErrorMessage;
import ru.seltevo.bgbilling.kernel.admin.mail.server.MailMsg;
import ru.seltevo.bgbilling.kernel.admin.mail.server.bean.MailData;
import ru.seltevo.bgbilling.kernel.server.bean.enums.KernelSetupKeys;
import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Отправка оповещений об ошибках: в журнал сервера и на адреса alarm.mail.
 * Оповещения одного вида (ключа) отправляются не чаще заданного периода.
 */
public class AlarmSender
{
    private static final Logger logger = LogManager.getLogger();

    /**
     * Ключ оповещения - время последней отправки, мс.
     */
    private static final Map<String, Long> LAST_SEND = new ConcurrentHashMap<>();

    /**
     * Можно ли отправить оповещение с ключом key в момент time, если с прошлой отправки прошло не меньше period мс.
     * При положительном ответе время отправки запоминается.
     */
    public static boolean needAlarmSend( String key, long time, long period )
    {
        // The lock makes the read and the put one atomic step. A ConcurrentHashMap alone would
        // still let two threads both see the old time and both send.
        synchronized( LAST_SEND )
        {
            Long last = LAST_SEND.get( key );
            // For example, period 60000 with the last send at 1000: time 30000 gives 29000 <
            // 60000, so false; time 61000 gives true and records 61000. The first call for a key
            // always passes. A period of 0 blocks only if the clock went backwards.
            if( last != null && time - last < period )
            {
                return false;
            }
            LAST_SEND.put( key, time );
            return true;
        }
    }

    public static void sendAlarm( String key, long period, String subject, String text )
    {
        // The time is taken once, so the period check and the message use the same moment.
        long time = System.currentTimeMillis();
        if( needAlarmSend( key, time, period ) )
        {
            sendAlarm( new AlarmErrorMessage( key, subject, text ), time );
        }
    }

    public static void sendAlarm( String key, long period, String subject, String text, Exception e )
    {
        StringWriter trace = new StringWriter();
        // The trace is rendered before the period check, so it is built even when the alarm is
        // then suppressed.
        e.printStackTrace( new PrintWriter( trace ) );
        sendAlarm( key, period, subject, text + "\n\n" + trace );
    }

    /**
     * Отправка оповещения без проверки периода; time - момент возникновения.
     */
    public static void sendAlarm( AlarmErrorMessage message, long time )
    {
        Setup setup = Setup.getSetup();
        // Defaults to false. When alarms are disabled, nothing is logged or mailed, but
        // needAlarmSend has already recorded the time, so the period still starts.
        if( setup.getBoolean( KernelSetupKeys.ALARM_DISABLED.getName(), false ) )
        {
            return;
        }

        // Logging is on unless the setting is explicitly false.
        if( setup.getBoolean( KernelSetupKeys.ALARM_SEND_TO_LOG.getName(), true ) )
        {
            logger.error( "ALARM [{}] {}\n{}", message.getKey(), message.getSubject(), message.getText() );
        }

        String recipients = setup.get( KernelSetupKeys.ALARM_MAIL.getName(), null );
        // A missing or blank recipient setting means log only.
        if( recipients != null && !recipients.isBlank() )
        {
            try
            {
                new MailMsg( setup ).sendMessage( new MailData( "alarm" )
                    .setRecipients( recipients )
                    .setSubject( message.getSubject() )
                    .addTextPart( "text", message.getText() ) );
            }
            catch( Exception e )
            {
                // Mail errors are logged and swallowed, so a failing alarm never propagates to the
                // code that raised it.
                logger.error( "Alarm mail error: " + e.getMessage(), e );
            }
        }
    }
}
