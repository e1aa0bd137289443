package ru.seltevo.bgbilling.kernel.event;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.common.worker.ThreadContext;

/**
 * Takes the events of one class into a queue and handles them one by one in its own thread: run()
 * calls runWorker() until shutdown(); doTasks() hands each queued event to doTask().
 */
public abstract class EventWorker
    extends BGLogger
    implements Runnable, EventListener<Event>
{
    protected final int moduleId;
    /** -1 - events of every contract */
    protected final int contractId;
    /** context in which doTask runs, set by the subclass */
    protected ThreadContext context;

    private final Queue<Event> queue = new ConcurrentLinkedQueue<>();
    private volatile boolean run = true;

    public EventWorker( EventProcessor ep, Class<? extends Event> eventClass, int moduleId, int contractId, String selector )
        throws BGException
    {
        this.moduleId = moduleId;
        this.contractId = contractId;
        // Registers during construction, so events can arrive before the subclass finishes
        // initializing.
        ep.addListener( this, eventClass, moduleId, selector );
    }

    @Override
    public void notify( Event e, EventListenerContext ctx )
    {
        // Events arriving after shutdown, or for another contract, are dropped.
        if( run && (contractId == -1 || e.getContractId() == contractId) )
        {
            synchronized( queue )
            {
                queue.add( e );
                // Wakes run() if it is waiting on an empty queue.
                queue.notifyAll();
            }
        }
    }

    @Override
    public void run()
    {
        ThreadContext parent = context != null ? ThreadContext.push( context ) : null;
        try
        {
            while( run )
            {
                try
                {
                    // The context is committed only after a pass that did work.
                    if( runWorker() )
                    {
                        if( context instanceof ServerContext )
                        {
                            ((ServerContext)context).commit();
                        }
                    }
                    else
                    {
                        synchronized( queue )
                        {
                            // Checking under the lock means an event added before the wait is not
                            // missed; the 1 s timeout rechecks run.
                            if( queue.isEmpty() )
                            {
                                queue.wait( 1000 );
                            }
                        }
                    }
                }
                catch( InterruptedException ex )
                {
                    // An interrupt ends the loop at once, even with events still queued.
                    break;
                }
                catch( Exception ex )
                {
                    // Other errors are logged and the loop goes on.
                    getLogger().error( ex.getMessage(), ex );
                }
            }
        }
        finally
        {
            if( context != null )
            {
                ThreadContext.pop( context, parent );
            }
        }
    }

    /**
     * One pass of the worker.
     *
     * @return true if there was something to do
     */
    protected abstract boolean runWorker()
        throws BGException;

    /**
     * Handles the queued events.
     *
     * @return true if at least one was handled
     */
    protected boolean doTasks()
        throws BGException
    {
        boolean result = false;
        Event e;
        // After shutdown the loop stops and the remaining events stay in the queue.
        while( run && (e = queue.poll()) != null )
        {
            result = true;
            doTask( e );
        }
        return result;
    }

    public abstract Object doTask( Object task )
        throws BGException;

    public void shutdown()
    {
        run = false;
        synchronized( queue )
        {
            // Wakes the worker so it exits without waiting out the 1 s timeout.
            queue.notifyAll();
        }
    }
}
