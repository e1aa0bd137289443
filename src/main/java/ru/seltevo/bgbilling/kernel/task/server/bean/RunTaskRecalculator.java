/*
 * Base for queued tasks that wrap a TaskBase calculator; subclasses supply it through createTask,
 * and getDescription builds a new calculator on each call.
 */
package ru.seltevo.bgbilling.kernel.task.server.bean;

import java.util.Calendar;

import ru.seltevo.bgbilling.kernel.task.server.TaskBase;

public abstract class RunTaskRecalculator<T extends TaskBase>
    extends RunTask
{
    protected int moduleId = -1;
    protected Calendar dt;
    protected String email;

    protected RunTaskRecalculator()
    {
    }

    public RunTaskRecalculator( int moduleId, Calendar dt, String email )
    {
        this.moduleId = moduleId;
        this.dt = dt;
        this.email = email;

        // Because dt holds the same object, this moves the caller's own Calendar to day 2 of its
        // month.
        dt.set( Calendar.DAY_OF_MONTH, 2 );
    }

    public String getDescription()
    {
        T calculator = createTask();
        return calculator.getDescription();
    }

    protected void executeTask()
    {
    }

    protected abstract T createTask();
}
