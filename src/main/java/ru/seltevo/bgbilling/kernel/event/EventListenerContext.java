package ru.seltevo.bgbilling.kernel.event;

import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.sql.ConnectionSet;

/**
 * Context in which a listener handles an event: its connections and module. applicationName
 * names the application whose worker handles the events.
 */
public class EventListenerContext
    extends ServerContext
{
    public EventListenerContext( Setup setup, int moduleId, String applicationName )
    {
        // User 0: the context has its own connections, committed by deliver after each listener.
        super( setup, moduleId, 0 );
    }

    /**
     * Shares the given connections, so the listener works in the caller's transaction.
     */
    public EventListenerContext( Setup setup, ConnectionSet connectionSet, int moduleId, int userId )
    {
        // Committing and destroying stay with the caller when request shares its connections.
        super( setup, connectionSet, moduleId, userId );
    }
}
