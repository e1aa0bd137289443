/*
 * Wraps a router API connection as a session: connect opens the socket, checks it and logs in,
 * doCommand runs one command and renders the returned rows as text, and disconnect or close shuts
 * the connection. connect must come before doCommand or disconnect, because until then the
 * connection field is null. Each doCommand also records the .id values of its rows for getLastIds.
 */
package ru.seltevo.bgbilling.kernel.network.mikrotik;

import seltevo.billing.server.util.AbstractSession;

import java.util.List;
import java.util.Map;

import javax.net.SocketFactory;

import me.legrange.mikrotik.ApiConnection;
import me.legrange.mikrotik.ApiConnectionException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;

public class MikrotikApiSession extends AbstractSession implements AutoCloseable {
    private static Logger logger = LogManager.getLogger();

    private String login = null;
    private String pswd = null;

    private ApiConnection con = null;

    private String lastIds = null;

    private boolean useSSL;

    /**
     * Uses no source host, source port 0 and a plain socket.
     */
    public MikrotikApiSession(String host, int port, String login, String pswd) {
        this(host, port, login, pswd, null, 0);
    }

    public MikrotikApiSession(String host, int port, String login, String pswd, String sourceHost, int sourcePort) {
        this(host, port, login, pswd, sourceHost, sourcePort, false);
    }

    public MikrotikApiSession(String host, int port, String login, String pswd, String sourceHost, int sourcePort, boolean useSSL) {
        super(host, port, sourceHost, sourcePort);
        this.login = login;
        this.pswd = pswd;
        this.useSSL = useSSL;
    }

    @Override
    public String doCommand(String command) throws Exception {
        // Cleared first, so if execute throws, getLastIds returns null rather than the previous
        // command's ids.
        lastIds = null;

        List<Map<String, String>> result = con.execute(command);

        StringBuffer resultStr = new StringBuffer();
        // This local shadows the field and is copied into it only after all rows have been read.
        StringBuilder lastIds = new StringBuilder();

        // Each row adds an "entity id = <id>" line and one key=value line per entry. For example,
        // rows with .id *1 and *2 leave lastIds as "*1,*2", while an empty result gives "" for
        // both the text and the ids.
        for (Map<String, String> map : result) {
            String id = map.get(".id");
            if (lastIds.length() > 0)
                lastIds.append(",");
            lastIds.append(id);

            resultStr.append("entity id = " + id + "\n");

            map.entrySet().forEach(e -> resultStr.append(e.getKey() + "=" + e.getValue() + "\n"));
        }
        this.lastIds = lastIds.toString();

        return resultStr.toString();
    }

    @Override
    public String connect() throws Exception {
        // useSSL picks the AnonymousSocketFactory default, otherwise the plain socket factory;
        // host, port and timeout come from AbstractSession.
        if (useSSL) {
            this.con = ApiConnection.connect(AnonymousSocketFactory.getDefault(), this.host, this.port,
                    this.timeout);
        } else {
            this.con = ApiConnection.connect(SocketFactory.getDefault(), this.host, this.port, this.timeout);
        }
        // If the connection is not up, this fails before any login is sent.
        if (!con.isConnected())
            throw new BGException("not connected");

        con.login(login, pswd);
        return "success";
    }

    @Override
    public void disconnect() throws BGException {
        // Close errors are logged and not rethrown, so close, and try-with-resources through it,
        // does not fail on them.
        try {
            con.close();
        } catch (ApiConnectionException e) {
            logger.error("error while closing", e);
        }
    }

    @Override
    public void close() throws Exception {
        disconnect();
    }

    /**
     * Comma-separated .id values from the latest doCommand, or null if none has completed.
     */
    public String getLastIds() {
        return lastIds;
    }
}
