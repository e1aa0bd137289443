/*
 * Keeps a static, lock-guarded list of running Lifecycle components and answers the admin-port
 * commands shared by all applications. startLifecycles reads a comma-separated class list from the
 * setup, builds each class through the first constructor it finds and passes it to addLifecycle,
 * which starts it and only then records it. stop drains that list under the lock and stops the
 * components newest first, so each one is stopped after everything started later than it.
 * executeCommonCommand returns a reply text, or null when the command is not its own, so a caller
 * can offer it to other handlers.
 */
package ru.seltevo.bgbilling.kernel.application.server;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.system.AppRequestEvent;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.bgbilling.server.util.SetupParam;
import ru.seltevo.common.Utils;

/**
 * Общее для приложений (сервер, планировщик...): компоненты жизненного цикла и общие команды
 * портов администрирования.
 */
public class Application
{
    private static final Logger logger = LogManager.getLogger();

    /**
     * Holds only components whose start() returned normally, in start order; every access goes
     * through synchronized (lifecycles).
     */
    private static final List<Lifecycle> lifecycles = new ArrayList<Lifecycle>();

    /**
     * Запускает компонент и запоминает его для остановки в {@link #stop()}.
     */
    private static void addLifecycle(Lifecycle lifecycle)
    {
        try
        {
            // start() runs before the add, so a component that throws here is logged and never
            // reaches stop().
            lifecycle.start();
            synchronized (lifecycles)
            {
                lifecycles.add(lifecycle);
            }
        }
        catch (Exception e)
        {
            logger.error("Error start " + lifecycle, e);
        }
    }

    /**
     * Создаёт и запускает компоненты из ключа application.lifecycles (классы через запятую) с конструктором
     * (EventProcessor, Setup), (Setup) или без параметров.
     */
    public static void startLifecycles(Setup setup)
    {
        String classes = setup.get("application.lifecycles", "ru.seltevo.bgbilling.kernel.tariff.option.server.TariffOptionWorker");
        for (String className : classes.split(","))
        {
            // Empty pieces, as in "A,,B" or a trailing comma, are skipped; the remaining names are
            // trimmed, so "A, B" loads both classes.
            if (className.isBlank())
            {
                continue;
            }
            try
            {
                // asSubclass throws ClassCastException for a class that does not implement
                // Lifecycle; the outer catch logs it and the loop moves on to the next name.
                Class<? extends Lifecycle> clazz = Class.forName(className.trim()).asSubclass(Lifecycle.class);
                Lifecycle lifecycle;
                try
                {
                    // Constructors are tried richest first: (EventProcessor, Setup), then (Setup),
                    // then no arguments. A class with none of the three fails on the last
                    // getConstructor with NoSuchMethodException, which the outer catch logs.
                    lifecycle = clazz.getConstructor(EventProcessor.class, Setup.class).newInstance(EventProcessor.getInstance(), setup);
                }
                catch (NoSuchMethodException e)
                {
                    try
                    {
                        lifecycle = clazz.getConstructor(Setup.class).newInstance(setup);
                    }
                    catch (NoSuchMethodException e2)
                    {
                        lifecycle = clazz.getConstructor().newInstance();
                    }
                }
                addLifecycle(lifecycle);
            }
            catch (Throwable e)
            {
                // Catching Throwable also covers linkage errors such as a class missing from the
                // classpath, so one bad entry never stops the others from starting.
                logger.error("Error create " + className, e);
            }
        }
    }

    /**
     * Останавливает компоненты в обратном порядке.
     */
    public static void stop()
    {
        List<Lifecycle> list;
        synchronized (lifecycles)
        {
            // Copying and clearing under the lock lets the stop() calls run without holding it,
            // and a second call to stop() finds nothing left to stop.
            list = new ArrayList<Lifecycle>(lifecycles);
            lifecycles.clear();
        }
        // Walks backwards: if A then B were started, B is stopped first. An exception from one
        // component is logged and the loop still stops the rest.
        for (int i = list.size() - 1; i >= 0; i--)
        {
            try
            {
                list.get(i).stop();
            }
            catch (Exception e)
            {
                logger.error("Error stop " + list.get(i), e);
            }
        }
    }

    /**
     * Общие команды: help, memory, gc, threads, reload (настройки ядра), startJMX/stopJMX.
     *
     * @return ответ или null, если команда неизвестна
     */
    public static String executeCommonCommand(String command)
    {
        // Switching on a null String throws NullPointerException, so callers must pass a non-null
        // command.
        switch (command)
        {
            case "help":
                // The help text also names status, stop and conpool; this switch returns null for
                // them, so they must be answered by other handlers.
                return "status - server status\nstop - stop server\nconpool - stack traces of borrowed connections\n"
                    + "memory - memory status\ngc - run garbage collector\nthreads - thread dump\nreload - reload kernel config\n"
                    + "startJMX, stopJMX - JMX connector on 127.0.0.1:1099";
            case "memory":
                return Utils.memoryStatus();
            case "gc":
                System.gc();
                return "GC done\n" + Utils.memoryStatus();
            case "threads":
            {
                StringBuilder result = new StringBuilder();
                // Both false arguments skip lock and synchronizer details, and only the ThreadInfo
                // text of each thread is appended.
                for (ThreadInfo info : ManagementFactory.getThreadMXBean().dumpAllThreads(false, false))
                {
                    result.append(info.toString());
                }
                return result.toString();
            }
            case "reload":
                Setup.getSetup().reloadConfig(0);
                return "Kernel config reloaded";
            case "startJMX":
            case "stopJMX":
                try
                {
                    // The JMX commands only publish an AppRequestEvent carrying this application's
                    // id and the command name, so "OK" means the event was published, not that the
                    // connector has changed state.
                    EventProcessor.getInstance().publish(new AppRequestEvent(SetupParam.getApplicationId(Setup.getSetup()), command));
                    return "OK " + command;
                }
                catch (Exception e)
                {
                    logger.error(e.getMessage(), e);
                    return "Error: " + e.getMessage();
                }
            default:
                // Null, rather than an error text, marks the command as not handled here.
                return null;
        }
    }
}
