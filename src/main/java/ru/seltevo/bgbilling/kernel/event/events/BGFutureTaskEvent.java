/*
 * Local event carrying a BGFutureTask whose execution time has come. It is built from the task
 * alone.
 */
package ru.seltevo.bgbilling.kernel.event.events;

import ru.seltevo.bgbilling.kernel.event.common.LocalEvent;
import ru.seltevo.bgbilling.kernel.task.common.bean.BGFutureTask;
import ru.seltevo.common.SerialUtils;

/**
 * Отложенное задание, время выполнения которого наступило
 */
public class BGFutureTaskEvent
    extends LocalEvent
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( BGFutureTaskEvent.class );

    private BGFutureTask futureTask;

    protected BGFutureTaskEvent()
    {
    }

    public BGFutureTaskEvent( BGFutureTask futureTask )
    {
        // Takes the module id and the creating user from the task and uses CONTRACT_GLOBAL as the
        // contract. futureTask must not be null, because its getters run before the field is set.
        super( futureTask.getModuleId(), CONTRACT_GLOBAL, futureTask.getCreateUserId() );
        this.futureTask = futureTask;
    }

    public BGFutureTask getFutureTask()
    {
        return futureTask;
    }
}
