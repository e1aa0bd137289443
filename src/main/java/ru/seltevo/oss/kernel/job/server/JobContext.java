/*
 * Carries a deferred job's parameters and trigger time inside the server context in which
 * JobScheduler runs the job. The job can look this context up from its own thread and create
 * services bound to it.
 */
package ru.seltevo.oss.kernel.job.server;

import java.util.Date;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.container.service.server.ServiceFactory;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.worker.ThreadContext;

/**
 * Контекст выполнения отложенного задания: параметры, с которыми его запланировали, и время, на
 * которое оно назначено.
 */
public class JobContext
    extends ServerContext
{
    private final ParameterMap jobParams;
    private final Date jobTriggerTime;

    public JobContext( Setup setup, int moduleId, ParameterMap jobParams, Date jobTriggerTime )
    {
        super( setup, moduleId, 0 );
        this.jobParams = jobParams;
        this.jobTriggerTime = jobTriggerTime;
    }

    /**
     * Контекст задания, выполняемого в этом потоке, или null.
     */
    public static JobContext get()
    {
        // JobScheduler.run pushes this context before calling the job and pops it afterwards.
        return ThreadContext.get( JobContext.class );
    }

    public ParameterMap getJobParams()
    {
        return jobParams;
    }

    public Date getJobTriggerTime()
    {
        return jobTriggerTime;
    }

    public <T> T newService( Class<T> serviceClass, int moduleId )
        throws BGException
    {
        // Passes this context to ServiceFactory, so the service is created within the job's
        // context.
        return ServiceFactory.newService( this, serviceClass, moduleId );
    }
}
