package ru.seltevo.bgbilling.kernel.admin.errorlog.server.alarmtask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.kernel.task.server.TaskBase;

/**
 * Периодическая проверка, которая при обнаружении проблемы отправляет оповещение через AlarmSender.
 * Задача планировщика ядра: ставится в расписание (scheduled_tasks) как любая другая задача.
 */
public abstract class DefaultAlarmTask
    extends TaskBase
{
    protected final Logger log = LogManager.getLogger( getClass() );

    /**
     * Одна проверка.
     */
    public abstract void doTask();

    @Override
    protected boolean initTask()
    {
        // Needs no setup, so every run goes straight to doTask.
        return true;
    }

    @Override
    protected void executeTask()
    {
        doTask();
    }

    @Override
    public String getDescription()
    {
        // Appended to defaultDescription with no separator in front.
        return defaultDescription + "Задача оповещений " + getClass().getSimpleName() + ".";
    }
}
