/*
 * Starts and stops a JMX connector for the platform MBean server when an AppRequestEvent for this
 * application's id arrives. init builds one static instance and registers an anonymous listener
 * with EventProcessor. On "startJMX" the listener creates an RMI registry on host:port and
 * publishes the connector in it under "jmxrmi". On "stopJMX" it stops the connector and unexports
 * the registry on a separate thread. The rmiRegistry and jmxConnectorServer fields carry state
 * from start to stop, so stop returns at once if no registry was created.
 */
package ru.seltevo.bgbilling.kernel.application.server;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.event.EventListener;
import ru.seltevo.bgbilling.kernel.event.EventListenerContext;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.system.AppRequestEvent;

public class BGAppJmxConnectorServer extends BGLogger
{
    /**
     * Events whose getAppId differs from this value are ignored by the listener.
     */
    private int appId = 0;
    /**
     * Loopback address: both the registry and the connector socket are bound here, so only local
     * clients can connect.
     */
    private String host = "127.0.0.1";
    private int port = 1099;

    private Registry rmiRegistry = null;
    private JMXConnectorServer jmxConnectorServer = null;

    /**
     * Set by the first init call and never replaced.
     */
    private static BGAppJmxConnectorServer server = null;

    /**
     * After the first call, later calls return without effect whatever appId they pass, so the
     * first id is the one kept.
     */
    public static void init(int appId)
    {
        if (server == null)
        {
            server = new BGAppJmxConnectorServer(appId);
            server.addEventListener();
        }
    }

    public BGAppJmxConnectorServer getInstance()
    {
        return server;
    }

    private BGAppJmxConnectorServer(int appId)
    {
        this.appId = appId;
    }

    private void addEventListener()
    {
        try
        {
            // A failure to register the listener is only logged, so init gives its caller no sign
            // of it.
            EventProcessor.getInstance().addListener(new EventListener<AppRequestEvent>()
            {
                @Override
                public void notify(AppRequestEvent e, EventListenerContext ctx) throws Exception
                {
                    if (e.getAppId() != appId)
                        return;

                    if ("startJMX".equals(e.getCommand()))
                    {
                        MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
                        // The stubs must name the address the sockets listen on, not the machine's name.
                        System.setProperty("java.rmi.server.hostname", host);
                        // The same factory serves the registry and the connector, so every server
                        // socket binds to host; backlog 0 asks ServerSocket for its default
                        // backlog.
                        RMIServerSocketFactory ssf = new RMIServerSocketFactory()
                        {
                            @Override
                            public ServerSocket createServerSocket(int p) throws IOException
                            {
                                return new ServerSocket(p, 0, InetAddress.getByName(host));
                            }
                        };
                        // The registry port is fixed, so a second "startJMX" while the registry is
                        // exported would throw from createRegistry and out of notify.
                        rmiRegistry = LocateRegistry.createRegistry(port, null, ssf);
                        JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + host + ":" + port + "/jmxrmi");
                        Map<String, Object> env = new HashMap<String, Object>();
                        // Without this entry the connector's own RMI object would be exported on
                        // the default socket factory rather than bound to host.
                        env.put(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, ssf);
                        jmxConnectorServer = JMXConnectorServerFactory.newJMXConnectorServer(url, env, mBeanServer);
                        jmxConnectorServer.start();
                    }
                    else if ("stopJMX".equals(e.getCommand()))
                    {
                        if (rmiRegistry == null)
                            return;

                        // Shutdown runs off the event thread so notify returns without waiting.
                        // Errors from stop or unexport are only logged.
                        new Thread() {
                            @Override
                            public void run() {
                                try
                                {
                                    jmxConnectorServer.stop();
                                    // Passing true unexports the registry even if calls to it are
                                    // still in progress.
                                    UnicastRemoteObject.unexportObject(rmiRegistry, true);
                                }
                                catch (Exception ex)
                                {
                                    logError(ex);
                                }
                            }
                        }.start();
                    }
                }
            }, AppRequestEvent.class);
        }
        catch (Exception ex)
        {
            logError(ex);
        }
    }
}
