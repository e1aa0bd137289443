/*
 * Starts work on one static cached thread pool as soon as of or ofWithTry is called, and keeps the
 * resulting Future. get blocks until the task finishes and unwraps the task's exception. Runnables
 * are adapted into callables that return null, hence Async<Void>.
 */
package ru.seltevo.common.function;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import ru.seltevo.bgbilling.client.util.ClientUtils;

/**
 * Фоновое выполнение: задача запускается сразу, результат забирается {@link #get()}.
 */
public class Async<T>
{
    /**
     * Shared across all instances to number the pool threads; incrementAndGet makes the first name
     * async-1.
     */
    private static final AtomicInteger threadNumber = new AtomicInteger();

    /**
     * The cached pool reuses idle threads and creates new ones on demand. Daemon threads let the
     * JVM exit while tasks are still running.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool( r -> {
        Thread thread = new Thread( r, "async-" + threadNumber.incrementAndGet() );
        thread.setDaemon( true );
        return thread;
    } );

    private final Future<T> future;

    private Async( Future<T> future )
    {
        this.future = future;
    }

    public static <T> Async<T> of( Callable<T> callable )
    {
        return new Async<>( executor.submit( callable ) );
    }

    public static Async<Void> of( ThrowingRunnable runnable )
    {
        return new Async<>( executor.submit( () -> {
            runnable.run();
            return null;
        } ) );
    }

    /**
     * Запускает действие в фоне; ошибка показывается пользователю.
     */
    public static Async<Void> ofWithTry( ThrowingRunnable runnable )
    {
        // The runnable's Exception is caught inside the task, so its Future completes normally
        // with null, and get does not throw for that failure.
        return of( () -> {
            try
            {
                runnable.run();
            }
            catch( Exception ex )
            {
                ClientUtils.showErrorMessageDialog( ex );
            }
        } );
    }

    /**
     * Результат задачи (с ожиданием); исключение задачи пробрасывается как есть.
     */
    public T get()
        throws Exception
    {
        try
        {
            return future.get();
        }
        catch( ExecutionException ex )
        {
            // When the task threw an Exception, that cause is rethrown, so a BGException reaches
            // the caller unchanged. An Error cause is not an Exception, so the ExecutionException
            // itself is thrown.
            if( ex.getCause() instanceof Exception )
            {
                throw (Exception)ex.getCause();
            }
            throw ex;
        }
    }

    public Future<T> getFuture()
    {
        return future;
    }
}
