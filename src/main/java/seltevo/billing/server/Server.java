/*
 * Starts the billing server from main in a fixed order. It loads settings from the data directory
 * into a shared Setup, then brings up the event processor, module applications, IP resource
 * managers, web notifications, action synchronization, the command port and the scheduler. Each of
 * those steps is wrapped by start, so a failure is logged and the next step still runs. After the
 * lifecycles and the JMX connector it starts a Jetty HTTP server whose servlets are registered by
 * class name through addServlet, which skips any class that cannot be loaded. A shutdown hook
 * stops HTTP first, then the scheduler, the application and the event processor.
 */
package seltevo.billing.server;

import java.sql.Connection;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.ServerConnector;

import ru.seltevo.bgbilling.kernel.application.server.Application;
import ru.seltevo.bgbilling.kernel.application.server.BGAppJmxConnectorServer;
import ru.seltevo.bgbilling.kernel.application.server.CommandPortListener;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.container.security.server.SynchronizeXmlActionWithDatabase;
import ru.seltevo.bgbilling.kernel.event.EventListener;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.BGFutureTaskEvent;
import ru.seltevo.bgbilling.kernel.event.events.system.ModuleConfigModifiedEvent;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginManagerServer;
import ru.seltevo.bgbilling.kernel.task.server.BGFutureTaskListener;
import ru.seltevo.bgbilling.kernel.task.server.Scheduler;
import ru.seltevo.bgbilling.server.WebNotificationProvider;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.bgbilling.server.util.SetupParam;
import ru.seltevo.common.bootstrap.Shutdown;
import ru.seltevo.common.worker.ThreadContext;
import ru.seltevo.oss.systems.inventory.resource.server.ip.dynamic.IpResourceRuntimeManager;

/**
 * Сервер биллинга. Домашний каталог - текущий (корень репозитория): настройки data/data.properties.
 * <p>
 * HTTP (ключи http.host, http.port; по умолчанию 0.0.0.0:8080), контекст /bgbilling:
 * <ul>
 * <li>/bgbilling/executer - XML-действия: module, action (+ cid, mid), пользователь - параметры user и pswd
 * или заголовок Authorization: Basic;</li>
 * <li>/bgbilling/ws/&lt;пакет интерфейса без .common.service&gt;/[&lt;mid&gt;/]&lt;Интерфейс&gt; - веб-сервисы (Basic);</li>
 * <li>/bgbilling/webexecuter - веб-действия (action - класс действия или его имя в модуле module, operation);</li>
 * <li>/bgbilling/api/* и /bgbilling/rest/* - пользовательские API.</li>
 * </ul>
 * Порт администрирования UDP port.admin (2005): status, stop, conpool; TCP-порт команд port.command (2006).
 */
public class Server
{
    private static final Logger logger = LogManager.getLogger();

    /**
     * Set when the class is initialized, which happens as main starts, so it marks the server
     * start; main's last line reports uptime from it.
     */
    public static final Date START_TIME = new Date();

    /**
     * Used as the Jetty context path and as the prefix of paths in log messages.
     */
    public static final String CONTEXT_PATH = "/bgbilling";

    public static void main(String[] args)
        throws Exception
    {
        // Registered globally before anything else, because later code such as
        // WebExecuterServlet.init reads it back through Setup.getSetup().
        Setup setup = new Setup("data", "data");
        Setup.setSetup(setup);

        // Created outside start, so an exception here ends main before any other part starts.
        new AdminPortListener(setup, 0);

        // If this step fails partway, the two listeners below may not be registered, but the later
        // steps still run.
        start("event processor", () -> {
            EventProcessor.getInstance().start(setup);
            // Reloads the configuration of the module named by the event each time a
            // ModuleConfigModifiedEvent arrives; the cast gives the lambda its listener type.
            EventProcessor.getInstance().addListener((EventListener<ModuleConfigModifiedEvent>)(e, ctx) -> setup.reloadConfig(e.getModuleId()),
                ModuleConfigModifiedEvent.class);
            EventProcessor.getInstance().addListener(new BGFutureTaskListener(), BGFutureTaskEvent.class);
        });

        start("modules", () -> {
            // One pooled connection serves the plugin manager and every module start, and
            // try-with-resources closes it when the block ends.
            try (Connection con = setup.getDBConnectionFromPool())
            {
                BGPluginManagerServer.getManager().init(con, SetupParam.getApplicationName());

                for (BGModule module : ModuleCache.getInstance().getModulesList())
                {
                    ApplicationModule applicationModule = ModuleCache.getInstance().getApplicationModule(module.getName());
                    // Modules that have no application module are skipped.
                    if (applicationModule != null)
                    {
                        // A try per module, so one module's failure is logged with its name and id
                        // and the loop goes on; an exception from the plugin manager instead ends
                        // the whole step.
                        try
                        {
                            applicationModule.start(con, module);
                        }
                        catch (Exception e)
                        {
                            logger.error("Error start module " + module.getName() + " (" + module.getId() + ")", e);
                        }
                    }
                }
            }
        });

        start("ip resources", () -> {
            for (BGModule module : ModuleCache.getInstance().getModulesList())
            {
                // One manager is created for every module in the cache; the instances are not kept
                // here.
                new IpResourceRuntimeManager(true, setup, module.getId());
            }
        });

        // кэш уведомлений загружается через соединение контекста потока
        start("web notifications", () -> {
            // A temporary context is pushed as the thread context. In finally, pop restores the
            // previous context and destroy releases this one, even when loading throws.
            ServerContext context = new ServerContext(setup, 0, 0);
            ThreadContext parent = ThreadContext.push(context);
            try
            {
                WebNotificationProvider.getInstance();
            }
            finally
            {
                ThreadContext.pop(context, parent);
                context.destroy();
            }
        });

        // описания действий (actions/*.xml) - в группы прав и правила пользователей
        start("actions", () -> {
            try (Connection con = setup.getDBConnectionFromPool())
            {
                // Only the constructor of this anonymous subclass is invoked and the instance is
                // dropped; the connection is then closed by try-with-resources.
                new SynchronizeXmlActionWithDatabase(con) {};
            }
        });

        start("command port", () -> new CommandPortListener(setup.get("port.command.host", "127.0.0.1"), setup.getInt("port.command", 2006)));

        start("scheduler", () -> Scheduler.getInstance().start(setup));

        // From here on nothing is wrapped in start, so an exception ends main, skipping the HTTP
        // server and the shutdown hook.
        Application.startLifecycles(setup);

        BGAppJmxConnectorServer.init(SetupParam.getApplicationId(setup));

        org.eclipse.jetty.server.Server http = startHttp(setup);

        // Registered only after startHttp returns, so if HTTP fails to start no hook is added. A
        // failure in http.stop is logged so the scheduler, application and event processor are
        // still stopped.
        Shutdown.addOnShutdown(() -> {
            try
            {
                http.stop();
            }
            catch (Exception e)
            {
                logger.error(e.getMessage(), e);
            }
            Scheduler.getInstance().stop();
            Application.stop();
            EventProcessor.getInstance().stop();
        });

        logger.info("Server started: {}", ServerUtils.uptimeStatus(START_TIME));
    }

    /**
     * Like Runnable but allowed to throw checked exceptions, so each step body can call throwing
     * code directly.
     */
    private interface Start
    {
        void run()
            throws Exception;
    }

    /**
     * Запуск части сервера; ошибка пишется в журнал, остальные части запускаются.
     */
    private static void start(String name, Start start)
    {
        try
        {
            start.run();
        }
        catch (Exception e)
        {
            // Only Exception is caught; an Error thrown by a step still propagates out of main.
            logger.error("Error start " + name, e);
        }
    }

    /**
     * Builds Jetty with one connector and a session-enabled context, starts it and returns the
     * running server so the shutdown hook can stop it.
     */
    static org.eclipse.jetty.server.Server startHttp(Setup setup)
        throws Exception
    {
        org.eclipse.jetty.server.Server http = new org.eclipse.jetty.server.Server();
        ServerConnector connector = new ServerConnector(http);
        connector.setHost(setup.get("http.host", "0.0.0.0"));
        connector.setPort(setup.getInt("http.port", 8080));
        http.addConnector(connector);

        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath(CONTEXT_PATH);
        // Caps the form body size at multipart.max.post.size bytes, with a default of 1048576 (1
        // MiB).
        context.setMaxFormContentSize(setup.getInt("multipart.max.post.size", 1048576));
        addServlet(context, "seltevo.billing.server.ExecuterServlet", "/executer", null, null);
        addServlet(context, "seltevo.billing.server.WebExecuterServlet", "/webexecuter", null, null);
        addServlet(context, "seltevo.billing.server.WebServiceServlet", "/ws/*", "ru.seltevo.bgbilling.kernel.container.ws.server.KernelJaxWsHandler", "true");
        addServlet(context, "seltevo.billing.server.WebServiceServlet", "/api/*", "ru.seltevo.bgbilling.server.api.CustomApiWsHandler", "true");
        addServlet(context, "seltevo.billing.server.WebServiceServlet", "/rest/*", "ru.seltevo.bgbilling.server.api.rest.CustomRestApiHandler", "false");
        http.setHandler(context);
        // If the connector cannot bind, start throws and the exception propagates out of main.
        http.start();

        logger.info("HTTP started on {}:{}{}", connector.getHost(), connector.getPort(), CONTEXT_PATH);
        return http;
    }

    /**
     * Сервлет по имени класса; если класса нет в сборке - путь не обслуживается (ошибка в журнале).
     *
     * @param handler класс обработчика веб-сервисов (параметр handler сервлета)
     * @param auth проверять пользователя (параметр auth сервлета)
     */
    private static void addServlet(ServletContextHandler context, String className, String path, String handler, String auth)
    {
        try
        {
            // Class.forName loads and initializes the classes, so LinkageError also covers classes
            // that are present but fail to link or initialize.
            Class.forName(className);
            if (handler != null)
            {
                Class.forName(handler);
            }
        }
        catch (ClassNotFoundException | LinkageError e)
        {
            logger.error("Path {}{} is not served: {}", CONTEXT_PATH, path, e.toString());
            return;
        }
        // Jetty creates the servlet from the class name. Init parameters are set only for
        // web-service servlets, which read handler and auth in their init.
        ServletHolder holder = context.addServlet(className, path);
        if (handler != null)
        {
            holder.setInitParameter("handler", handler);
            // Passed as a string; WebServiceServlet turns it into a boolean with
            // Boolean.parseBoolean.
            holder.setInitParameter("auth", auth);
        }
    }
}
