/*
 * Buffers events of one class and hands them to EventProcessor.publish in batches. publish adds
 * each event to the pool under the pool lock. The first event of a batch schedules a timed flush
 * on the processor's timer. Reaching poolSize flushes at once on the caller's thread. flush
 * snapshots and clears the pool and cancels any pending timer while holding the lock, then
 * publishes outside it. The timer path and close go through flushQuietly, which logs a BGException
 * instead of throwing it, while publishAfterCommit skips the pool entirely.
 */
package ru.seltevo.bgbilling.kernel.event;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Gathers the events of one class and publishes them together: when poolSize events are gathered,
 * delay milliseconds after the first of them, or on close.
 */
public class PoolEventPublisher<E extends Event>
    extends BGLogger
    implements AutoCloseable
{
    private final EventProcessor eventProcessor;
    private final Class<E> eventClass;
    private final int moduleId;
    private final int poolSize;
    private final int delay;

    private final List<E> pool = new ArrayList<>();
    private ScheduledFuture<?> flushFuture;

    PoolEventPublisher( EventProcessor eventProcessor, Class<E> eventClass, int moduleId, int poolSize, int delay )
    {
        this.eventProcessor = eventProcessor;
        this.eventClass = eventClass;
        this.moduleId = moduleId;
        // A poolSize of 0 or below becomes 1, so every event flushes at once. A negative delay
        // becomes 0.
        this.poolSize = Math.max( 1, poolSize );
        this.delay = Math.max( 0, delay );
    }

    public void publish( E event )
        throws BGException
    {
        // A null event also fails this check, because isInstance(null) is false, so it throws
        // BGException rather than entering the pool.
        if( !eventClass.isInstance( event ) )
        {
            throw new BGException( "Событие " + event + " не является " + eventClass.getName() );
        }
        boolean full;
        synchronized( pool )
        {
            pool.add( event );
            // With poolSize 3, the third event sets full. No second timer is scheduled, because
            // the first event already set flushFuture.
            full = pool.size() >= poolSize;
            // A timer is scheduled only when none is pending, so the delay counts from the first
            // event of the batch, not from the latest one.
            if( !full && flushFuture == null )
            {
                flushFuture = eventProcessor.getTimer().schedule( this::flushQuietly, delay, TimeUnit.MILLISECONDS );
            }
        }
        if( full )
        {
            // The flush runs after the lock is released, so other threads can keep adding events
            // while this batch is published.
            flush();
        }
    }

    public void publishAfterCommit( E event )
        throws BGException
    {
        eventProcessor.publishAfterCommit( event );
    }

    private void flush()
        throws BGException
    {
        List<E> events;
        synchronized( pool )
        {
            // Publishing works on this copy, so events added meanwhile land in the emptied pool
            // for the next batch.
            events = new ArrayList<>( pool );
            pool.clear();
            if( flushFuture != null )
            {
                // cancel(false) does not interrupt a timer flush that is already running. Such a
                // flush finds the pool empty or holding only newer events.
                flushFuture.cancel( false );
                flushFuture = null;
            }
        }
        for( E event : events )
        {
            eventProcessor.publish( event );
        }
    }

    private void flushQuietly()
    {
        try
        {
            flush();
        }
        catch( BGException ex )
        {
            getLogger().error( "Error publishing " + eventClass.getName() + " of module " + moduleId, ex );
        }
    }

    @Override
    public void close()
    {
        // Publishes whatever is still pooled and cancels the pending timer. It never throws,
        // because errors are only logged.
        flushQuietly();
    }
}
