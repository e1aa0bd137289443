package ru.seltevo.bgbilling.kernel.event.common;

import ru.seltevo.common.SerialUtils;

/**
 * Event that goes through the event queue and so may be received by another application.
 */
public abstract class QueueEvent
    extends Event
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( QueueEvent.class );

    protected QueueEvent()
    {
    }

    /**
     * Argument order is moduleId, pluginId, contractId, userId.
     */
    public QueueEvent( int moduleId, int pluginId, int contractId, int userId )
    {
        super( moduleId, pluginId, contractId, userId );
    }

    /**
     * Argument order is moduleId, contractId, userId.
     */
    public QueueEvent( int moduleId, int contractId, int userId )
    {
        super( moduleId, contractId, userId );
    }
}
