/*
 * Runs a global script by id. In debug mode it runs synchronously and returns the execution log as
 * a root attribute; otherwise it runs in a new background thread. The background run gets its own
 * ServerContext with a fresh ConnectionSet and pushes it as the current thread context. It commits
 * after a successful run, and afterwards it always restores the parent context and destroys the
 * new one.
 */
package seltevo.billing.server.script.global.action;

import seltevo.billing.server.ActionBase;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.script.server.dao.GlobalScriptDao;
import ru.seltevo.common.sql.ConnectionSet;
import ru.seltevo.common.worker.ThreadContext;

/**
 * Выполняет указанный универсальный скрипт в отдельном потоке.
 * Если debug = 1, то выполняет скрипт сразу и возвращает лог выполнения.
 */
public class ActionExecuteScript extends ActionBase {

    @Override
    public void doAction() throws Exception {
        int id = getIntParameter("id", -1);
        boolean isDebug = getBooleanParameter("debug", false);

        if (id < 0) {
            throw new BGIllegalArgumentException();
        }

        if (isDebug) {
            // A debug run uses the request's own connection set, and the returned object is cast
            // to String for the log attribute.
            Object log = new GlobalScriptDao(con).executeGlobalScript(id, context.getConnectionSet());
            rootNode.setAttribute("log", (String) log);
        } else {
            // The thread is started but not joined, so the response returns before the script
            // finishes, and any failure appears only in the log.
            new Thread(new Runnable(){
                @Override
                public void run() {
                    // A separate connection set is used, so the script's work is committed through
                    // its own context, independently of the request.
                    ServerContext newContext = new ServerContext(setup, ConnectionSet.newInstance(setup, false), 0, 0);
                    ThreadContext parentContext = ThreadContext.push(newContext);
                    try {
                        new GlobalScriptDao(newContext.getConnectionSet().getConnection()).executeGlobalScript(id, newContext.getConnectionSet());
                        newContext.commit();
                    } catch (Exception ex) {
                        logError(ex);
                    } finally {
                        // The parent context is restored before destroy, so the thread no longer
                        // refers to the context being torn down.
                        ThreadContext.pop(newContext, parentContext);
                        newContext.destroy();
                    }
                }
            }).start();
        }
    }

}
