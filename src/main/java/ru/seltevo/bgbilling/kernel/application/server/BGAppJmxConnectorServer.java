package ru.seltevo.bgbilling.kernel.application.server;

import java.lang.management.ManagementFactory;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

import javax.management.MBeanServer;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.event.EventListener;
import ru.seltevo.bgbilling.kernel.event.EventListenerContext;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.system.AppRequestEvent;

public class BGAppJmxConnectorServer extends BGLogger
{
    private int appId = 0;
    private String host = "127.0.0.1";
    private int port = 1099;

    private Registry rmiRegistry = null;
    private JMXConnectorServer jmxConnectorServer = null;

    private static BGAppJmxConnectorServer server = null;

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
                        rmiRegistry = LocateRegistry.createRegistry(port);
                        JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + host + ":" + port + "/jmxrmi");
                        jmxConnectorServer = JMXConnectorServerFactory.newJMXConnectorServer(url, null, mBeanServer);
                        jmxConnectorServer.start();
                    }
                    else if ("stopJMX".equals(e.getCommand()))
                    {
                        if (rmiRegistry == null)
                            return;

                        new Thread() {
                            @Override
                            public void run() {
                                try
                                {
                                    jmxConnectorServer.stop();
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
