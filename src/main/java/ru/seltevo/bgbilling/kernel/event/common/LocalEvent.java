package ru.seltevo.bgbilling.kernel.event.common;

import ru.seltevo.common.SerialUtils;

/**
 * Event delivered only inside the application that publishes it.
 */
public abstract class LocalEvent
    extends Event
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( LocalEvent.class );

    /**
     * Set by a listener to refuse what a request asks for.
     */
    private String error;

    /**
     * Leaves the ids unset; used by the no-arg constructors of subclasses.
     */
    protected LocalEvent()
    {
    }

    public LocalEvent( int moduleId, int pluginId, int contractId, int userId )
    {
        super( moduleId, pluginId, contractId, userId );
    }

    /**
     * Argument order is moduleId, contractId, userId.
     */
    public LocalEvent( int moduleId, int contractId, int userId )
    {
        super( moduleId, contractId, userId );
    }

    /**
     * Null until a listener sets it. When several listeners set it, the last one wins.
     */
    public String getError()
    {
        return error;
    }

    public void setError( String error )
    {
        this.error = error;
    }
}
