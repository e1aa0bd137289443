/*
 * Base for device sessions: subclasses implement connect, doCommand and disconnect against the
 * fixed target and source addresses. The timeout starts at 10000 ms.
 */
package seltevo.billing.server.util;

import ru.seltevo.bgbilling.common.BGException;

/**
 * Сеанс управления устройством: адрес, порт, адрес источника и таймаут (мс).
 */
public abstract class AbstractSession
{
    protected final String host;
    protected final int port;
    protected final String sourceHost;
    protected final int sourcePort;
    /**
     * Protected and not final, so a subclass can change it.
     */
    protected int timeout = 10000;

    public AbstractSession(String host, int port, String sourceHost, int sourcePort)
    {
        this.host = host;
        this.port = port;
        this.sourceHost = sourceHost;
        this.sourcePort = sourcePort;
    }

    public abstract String connect()
        throws Exception;

    public abstract String doCommand(String command)
        throws Exception;

    public abstract void disconnect()
        throws BGException;
}
