package ru.seltevo.bgbilling.kernel.event;

import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Receives events of the classes it was registered for with EventProcessor.addListener.
 */
public interface EventListener<E extends Event>
{
    /**
     * An exception is logged by publish but passed to the caller by request.
     */
    public void notify( E e, EventListenerContext ctx )
        throws Exception;
}
