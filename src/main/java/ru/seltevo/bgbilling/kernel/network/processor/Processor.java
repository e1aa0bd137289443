package ru.seltevo.bgbilling.kernel.network.processor;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Обработчик запросов сетевых устройств одного экземпляра модуля в приложении applicationId.
 */
public abstract class Processor
    extends BGLogger
{
    /**
     * Both ids are fixed at construction; one processor serves one module instance in one
     * application.
     */
    protected final int applicationId;
    protected final int moduleId;

    public Processor( int applicationId, Setup setup, int moduleId )
    {
        this.applicationId = applicationId;
        this.moduleId = moduleId;
    }

    public int getApplicationId()
    {
        return applicationId;
    }

    public int getModuleId()
    {
        return moduleId;
    }
}
