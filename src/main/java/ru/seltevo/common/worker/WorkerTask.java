package ru.seltevo.common.worker;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Пулы рабочих потоков.
 */
public class WorkerTask
{
    /**
     * Пул из {@code threads} потоков-демонов с именами "name-N" и очередью на {@code queueSize}
     * задач (0 и меньше - без ограничения); переполнение обрабатывает {@code rejectedHandler}.
     *
     * @param group группа потоков (null - группа вызывающего потока)
     * @param contextClassLoader загрузчик классов потоков (null - загрузчик вызывающего потока)
     */
    public static ThreadPoolExecutor newFixedThreadPool( final String name, final ThreadGroup group,
                                                         final ClassLoader contextClassLoader, final int threads,
                                                         final int queueSize, final RejectedExecutionHandler rejectedHandler )
    {
        // Thread numbers are per pool and start at 1.
        final AtomicInteger number = new AtomicInteger();
        final ClassLoader loader = contextClassLoader != null ? contextClassLoader : Thread.currentThread().getContextClassLoader();
        final ThreadFactory factory = r -> {
            Thread thread = new Thread( group, r, name + "-" + number.incrementAndGet() );
            // Daemon threads do not keep the JVM running.
            thread.setDaemon( true );
            thread.setContextClassLoader( loader );
            return thread;
        };
        // With a bounded queue, rejectedHandler runs when all threads are busy and queueSize tasks
        // are waiting. The unbounded queue never rejects for lack of space.
        final BlockingQueue<Runnable> queue = queueSize > 0 ? new ArrayBlockingQueue<>( queueSize ) : new LinkedBlockingQueue<>();
        // Core size equals maximum size, so the pool stays at threads threads and keep-alive does
        // not apply.
        final ThreadPoolExecutor result = new ThreadPoolExecutor( threads, threads, 0L, TimeUnit.MILLISECONDS, queue, factory );
        // With null, the executor keeps its default handler, which throws
        // RejectedExecutionException.
        if( rejectedHandler != null )
        {
            result.setRejectedExecutionHandler( rejectedHandler );
        }
        return result;
    }
}
