package ru.seltevo.bgbilling.kernel.event;

import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Listener of the server's own caches: EventProcessor notifies it before the other listeners of
 * the same event.
 */
public interface SystemEventListener<E extends Event>
    extends EventListener<E>
{
}
