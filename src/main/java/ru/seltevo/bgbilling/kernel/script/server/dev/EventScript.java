package ru.seltevo.bgbilling.kernel.script.server.dev;

import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.sql.ConnectionSet;

/**
 * Обработчик события в динамическом коде; класс привязывается к событию в настройке скриптов поведения.
 */
public interface EventScript<E extends Event>
{
    /**
     * EventScriptListener catches and logs exceptions per link, so one failing handler does not
     * stop the others.
     */
    public void onEvent( E event, Setup setup, ConnectionSet connectionSet )
        throws Exception;
}
