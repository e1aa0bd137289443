/*
 * Collects shutdown actions in a static list and runs them from one JVM shutdown hook, which is
 * registered the first time addOnShutdown is called. The hook thread copies and clears the list
 * under the class lock, then runs each action outside the lock in the order it was added. An
 * action that throws only prints its stack trace, so the actions after it still run.
 */
package ru.seltevo.common.bootstrap;

import java.util.ArrayList;
import java.util.List;

/**
 * Действия при остановке приложения: выполняются по одному разу при завершении JVM, в порядке добавления.
 */
public class Shutdown
{
    /**
     * Действие при остановке.
     */
    public interface OnShutdown
    {
        public void onShutdown();
    }

    private static final List<OnShutdown> actions = new ArrayList<>();

    private static boolean hookAdded = false;

    public static synchronized void addOnShutdown( OnShutdown onShutdown )
    {
        if( !hookAdded )
        {
            Runtime.getRuntime().addShutdownHook( new Thread( Shutdown::runAll, "shutdown" ) );
            hookAdded = true;
        }
        actions.add( onShutdown );
    }

    private static void runAll()
    {
        final List<OnShutdown> list;
        synchronized( Shutdown.class )
        {
            // Because the list is copied and cleared under the lock, an action added while the
            // hook is running is not executed, and no action runs while the lock is held.
            list = new ArrayList<>( actions );
            actions.clear();
        }
        for( OnShutdown action : list )
        {
            try
            {
                action.onShutdown();
            }
            catch( Throwable ex )
            {
                ex.printStackTrace();
            }
        }
    }
}
