package ru.seltevo.bgbilling.kernel.admin.errorlog.server.alarmtask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Периодическая проверка, которая при обнаружении проблемы отправляет оповещение через AlarmSender.
 */
public abstract class DefaultAlarmTask
{
    protected final Logger log = LogManager.getLogger( getClass() );
    protected final Setup setup = Setup.getSetup();

    /**
     * Одна проверка.
     */
    public abstract void doTask();
}
