/*
 * Evaluates named script libraries once and keeps each evaluated ScriptInstance in a concurrent
 * map keyed by library name. The single instance is created lazily by getManager. Its constructor
 * registers a listener for ScriptFunctionModifiedEvent. Each such event clears the whole map
 * together with FunctionDao's function cache, so the next lookup reloads and re-evaluates the
 * library from the database. A pooled connection is borrowed only on a cache miss.
 */
package seltevo.billing.server.script.bean;

import bsh.EvalError;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.ConcurrentHashMap;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.event.EventListener;
import ru.seltevo.bgbilling.kernel.event.EventListenerContext;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.script.common.ScriptFunctionModifiedEvent;
import ru.seltevo.bgbilling.kernel.script.server.bean.ScriptInstance;
import ru.seltevo.bgbilling.kernel.script.server.dao.FunctionDao;
import ru.seltevo.bgbilling.kernel.script.server.dao.ScriptLibraryDao;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.logging.BGNestedContext;

/**
 * Кэш вычисленных библиотек скриптов.
 */
@Deprecated
public class ScriptMachineManager extends BGLogger {

    /**
     * Shared instance, created on the first getManager call and reused afterwards.
     */
    private static ScriptMachineManager manager;

    /**
     * Returns the shared instance, creating it on first use; if the first construction throws, a
     * second construction is attempted.
     */
    public static ScriptMachineManager getManager() {
        if (manager == null) {
            try {
                manager = new ScriptMachineManager();
            } catch (Throwable e) {
                manager = new ScriptMachineManager();
            }
        }

        return manager;
    }

    // ----------------------------------------------------------------------------
    // ---------------------------------------------------------------------------- manager
    // ----------------------------------------------------------------------------

    private ConcurrentHashMap<String, ScriptInstance> scriptLibraryCache = new ConcurrentHashMap<String, ScriptInstance>();

    /**
     * Подписывается на изменение функций скриптов, чтобы сбрасывать кэш.
     */
    private ScriptMachineManager() {
        try {
            // If registration throws, the error is only logged, and events will then never flush
            // the cache.
            EventProcessor.getInstance().addListener(
                    new EventListener<ScriptFunctionModifiedEvent>() {
                        @Override
                        public void notify(final ScriptFunctionModifiedEvent e, final EventListenerContext ctx) {
                            // The log line and the flush run under a "script" nested logging
                            // context, which is popped afterwards.
                            BGNestedContext.push("script");
                            getLogger().info("Script event function  was modified. Flush function cache...");
                            flushCache();
                            BGNestedContext.pop();
                        }
                    }, ScriptFunctionModifiedEvent.class);
        } catch (Exception ex) {
            logError(ex);
        }
    }

    /**
     * Drops every cached library and resets FunctionDao's static function cache, so both are
     * rebuilt on next use.
     */
    private void flushCache() {
        scriptLibraryCache.clear();
        FunctionDao.resetFunctionCache();
    }


    // ----------------------------------------------------------------------------
    // ---------------------------------------------------------------------------- library script
    // ----------------------------------------------------------------------------

    /**
     * Возвращает вычисленную библиотеку скриптов по имени, кэшируя её.
     * При ошибке загрузки или вычисления возвращает null.
     */
    public ScriptInstance getScriptForLibrary(String name) {

        // On a cache hit the result is returned without touching the database.
        ScriptInstance result = scriptLibraryCache.get(name);
        if (result == null) {
            // The connection is taken only on a miss, and the finally block closes it whether
            // loading succeeds or fails.
            Connection con = Setup.getSetup().getDBConnectionFromPool();
            try {
                ScriptInstance newResult = new ScriptInstance(new ScriptLibraryDao(con).getByName(name));

                // Standard and error output produced during evaluation go into in-memory buffers
                // rather than the server's streams.
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ByteArrayOutputStream err = new ByteArrayOutputStream();

                PrintStream outPrintStream = new PrintStream(out);
                PrintStream errPrintStream = new PrintStream(err);

                // If evaluation throws EvalError, nothing is cached and the method returns null.
                newResult.eval(outPrintStream, errPrintStream, null);

                // putIfAbsent settles a race between threads that missed at the same time: if
                // another thread cached first, its instance is returned and this one is discarded,
                // so all callers share one instance.
                result = scriptLibraryCache.putIfAbsent(name, newResult);
                if (result == null)
                    result = newResult;
            } catch (SQLException ex) {
                // After an SQL or evaluation error the result stays null and nothing is cached, so
                // the next call tries again.
                logError("library \"" + name + "\" error", ex);
            } catch (EvalError e) {
                getLogger().error("library \"" + name + "\" eval error", e);
            } finally {
                ServerUtils.closeConnection(con);
            }
        }

        return result;
    }
}
