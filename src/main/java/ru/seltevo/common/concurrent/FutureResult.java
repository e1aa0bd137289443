/*
 * One-shot result holder: set stores the value and opens a latch with a count of one, and get
 * blocks on that latch, so readers see the value written before the countdown. It cannot be
 * cancelled and never throws ExecutionException, so there is no way to pass an exception, only a
 * value.
 */
package ru.seltevo.common.concurrent;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Результат, который заполняется позже одним потоком через {@link #set(Object)}; остальные ждут его в {@link #get()}.
 */
public class FutureResult<V>
    implements Future<V>
{
    private final CountDownLatch latch = new CountDownLatch( 1 );

    private volatile V value;

    public void set( V value )
    {
        // A second set overwrites the value, but the latch is already open, so readers may get
        // either value.
        this.value = value;
        latch.countDown();
    }

    @Override
    public boolean cancel( boolean mayInterruptIfRunning )
    {
        return false;
    }

    @Override
    public boolean isCancelled()
    {
        return false;
    }

    @Override
    public boolean isDone()
    {
        return latch.getCount() == 0;
    }

    @Override
    public V get()
        throws InterruptedException, ExecutionException
    {
        latch.await();
        return value;
    }

    @Override
    public V get( long timeout, TimeUnit unit )
        throws InterruptedException, ExecutionException, TimeoutException
    {
        // If the timeout elapses before set, a TimeoutException is thrown and the value is never
        // read.
        if( !latch.await( timeout, unit ) )
        {
            throw new TimeoutException();
        }
        return value;
    }
}
