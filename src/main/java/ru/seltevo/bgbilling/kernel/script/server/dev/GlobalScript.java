package ru.seltevo.bgbilling.kernel.script.server.dev;

import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.sql.ConnectionSet;

/**
 * Глобальный скрипт в динамическом коде: выполняется по расписанию или вручную.
 */
public interface GlobalScript
{
    /**
     * The caller supplies setup and connectionSet; any exception passes back to it.
     */
    public void execute( Setup setup, ConnectionSet connectionSet )
        throws Exception;
}
