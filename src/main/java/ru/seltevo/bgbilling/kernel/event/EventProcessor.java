package ru.seltevo.bgbilling.kernel.event;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.bgbilling.kernel.event.common.LocalEvent;
import ru.seltevo.bgbilling.kernel.event.worker.BGFutureTaskWorker;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.worker.ThreadContext;

/**
 * Delivers events to the listeners registered in this application.
 * <ul>
 * <li>publish - in the background: each listener gets its own context and transaction, committed
 * when it returns normally. Events of one contract are delivered in the order they were
 * published.</li>
 * <li>request - at once in the caller's thread and transaction; the listeners fill the event,
 * which is returned.</li>
 * <li>publishAfterCommit - is published when the caller's context commits.</li>
 * </ul>
 */
public class EventProcessor
    extends BGLogger
{
    private static final int DEFAULT_POOL_SIZE = 100;
    private static final int DEFAULT_POOL_DELAY = 1000;

    private static volatile EventProcessor instance;

    /**
     * Copy-on-write lets listenersOf iterate while listeners are added or removed from other
     * threads.
     */
    private final List<ListenerInfo> listeners = new CopyOnWriteArrayList<>();
    private final ExecutorService[] executors;
    private final ScheduledExecutorService timer;
    private volatile BGFutureTaskWorker futureTaskWorker;

    private static class ListenerInfo
    {
        final EventListener<Event> listener;
        final Class<? extends Event> eventClass;
        /** null - events of every module */
        final Integer moduleId;

        @SuppressWarnings( "unchecked" )
        ListenerInfo( EventListener<?> listener, Class<? extends Event> eventClass, Integer moduleId )
        {
            this.listener = (EventListener<Event>)listener;
            this.eventClass = eventClass;
            this.moduleId = moduleId;
        }

        boolean accept( Event event )
        {
            // A listener with a module gets only that module's events; one without a module gets
            // all.
            return eventClass.isInstance( event ) && (moduleId == null || moduleId == event.getModuleId());
        }
    }

    /**
     * The question of doCrossComponentQuery: listeners of this event put their answer under their
     * component's name.
     */
    public static class CrossComponentQueryEvent
        extends LocalEvent
    {
        private static final long serialVersionUID = 1L;

        private final String component;
        private final String query;
        private final Object[] args;
        /**
         * Insertion order keeps the answers in the order the listeners were called.
         */
        private final Map<String, Object> result = new LinkedHashMap<>();

        CrossComponentQueryEvent( String component, int moduleId, String query, Object[] args )
        {
            // Global contract id, so the query is not tied to one contract.
            super( moduleId, CONTRACT_GLOBAL, 0 );
            this.component = component;
            this.query = query;
            this.args = args;
        }

        /**
         * null - every component is asked.
         */
        public String getComponent()
        {
            return component;
        }

        public String getQuery()
        {
            return query;
        }

        public Object[] getArgs()
        {
            return args;
        }

        public void putResult( String component, Object value )
        {
            // A second answer under the same component replaces the first.
            result.put( component, value );
        }

        public Map<String, Object> getResult()
        {
            return result;
        }
    }

    private EventProcessor( int threadCount )
    {
        executors = new ExecutorService[threadCount];
        for( int i = 0; i < threadCount; i++ )
        {
            // One thread per executor: events sent to the same executor run strictly in turn.
            executors[i] = Executors.newSingleThreadExecutor( threadFactory( "event-processor-" + i ) );
        }
        timer = Executors.newSingleThreadScheduledExecutor( threadFactory( "event-pool-flush" ) );
    }

    private static ThreadFactory threadFactory( String name )
    {
        AtomicInteger count = new AtomicInteger();
        return r -> {
            Thread t = new Thread( r, count.getAndIncrement() == 0 ? name : name + "-" + count.get() );
            // Daemon threads do not keep the JVM alive on shutdown.
            t.setDaemon( true );
            return t;
        };
    }

    public static EventProcessor getInstance()
    {
        EventProcessor result = instance;
        if( result == null )
        {
            synchronized( EventProcessor.class )
            {
                result = instance;
                if( result == null )
                {
                    // The setting is read once, on first use; at least one executor is always
                    // created, so floorMod in publish never divides by zero.
                    int threadCount = Setup.getSetup().getInt( "event.processor.threads", 4 );
                    // Double-checked locking: instance is volatile, so other threads see a fully
                    // built processor.
                    instance = result = new EventProcessor( Math.max( 1, threadCount ) );
                }
            }
        }
        return result;
    }

    /**
     * Registers the kernel's own listeners (balance, event scripts) and starts the future task
     * worker. Called once at the server's start.
     */
    public void start( Setup setup )
    {
        try
        {
            // the kernel's balance listener is package-private: it is created only here
            Constructor<?> constructor = Class.forName( "ru.seltevo.bgbilling.kernel.event.processors.BalanceEventProcessor" )
                .getConstructor( Setup.class );
            constructor.setAccessible( true );
            constructor.newInstance( setup );
        }
        catch( ReflectiveOperationException ex )
        {
            // A failed registration is only logged; start goes on with the remaining steps.
            getLogger().error( "Balance event listener not registered", ex );
        }

        try
        {
            // Registered for Event.class, so this listener receives every event.
            addListener( (EventListener<?>)Class.forName( "ru.seltevo.bgbilling.kernel.script.server.event.EventScriptListener" )
                .getConstructor().newInstance(), Event.class );
        }
        catch( ReflectiveOperationException | BGException ex )
        {
            getLogger().error( "Event script listener not registered", ex );
        }

        futureTaskWorker = new BGFutureTaskWorker();
        futureTaskWorker.setName( "bg-future-task-worker" );
        futureTaskWorker.start();
    }

    public void stop()
    {
        BGFutureTaskWorker worker = futureTaskWorker;
        if( worker != null )
        {
            // Clearing the flag and then interrupting wakes the worker if it is blocked.
            worker.setRun( false );
            worker.interrupt();
        }
        // shutdown lets queued deliveries finish but does not wait for them.
        timer.shutdown();
        for( ExecutorService executor : executors )
        {
            executor.shutdown();
        }
    }

    public void addListener( EventListener<?> listener, Class<? extends Event> eventClass )
        throws BGException
    {
        add( new ListenerInfo( listener, eventClass, null ) );
    }

    /**
     * @param moduleId only events of this module reach the listener
     * @param selector kept for the listeners that pass a message selector; in-process delivery
     * filters by class and module
     */
    public void addListener( EventListener<?> listener, Class<? extends Event> eventClass, int moduleId, String selector )
        throws BGException
    {
        add( new ListenerInfo( listener, eventClass, moduleId ) );
    }

    public void removeListener( EventListener<?> listener )
    {
        // Compares by identity and removes every registration of this listener.
        listeners.removeIf( info -> info.listener == listener );
    }

    private void add( ListenerInfo info )
        throws BGException
    {
        if( info.listener == null || info.eventClass == null )
        {
            throw new BGException( "Не указан обработчик или класс события" );
        }
        // System listeners go to the front, so they are notified before all others.
        if( info.listener instanceof SystemEventListener )
        {
            listeners.add( 0, info );
        }
        else
        {
            listeners.add( info );
        }
    }

    private List<ListenerInfo> listenersOf( Event event )
    {
        List<ListenerInfo> result = new ArrayList<>();
        for( ListenerInfo info : listeners )
        {
            if( info.accept( event ) )
            {
                result.add( info );
            }
        }
        return result;
    }

    public void publish( Event event )
        throws BGException
    {
        if( event == null )
        {
            throw new BGException( "Событие не указано" );
        }
        // The listener list is fixed at publish time; listeners added later miss this event.
        final List<ListenerInfo> list = listenersOf( event );
        if( list.isEmpty() )
        {
            return;
        }
        // The same contract always maps to the same executor, which keeps its events in order;
        // floorMod keeps negative ids in range, e.g. contract -1 with 4 executors goes to executor
        // 3.
        ExecutorService executor = executors[Math.floorMod( event.getContractId(), executors.length )];
        try
        {
            executor.execute( () -> deliver( event, list ) );
        }
        catch( Exception ex )
        {
            throw new BGException( ex );
        }
    }

    private void deliver( Event event, List<ListenerInfo> list )
    {
        Setup setup = Setup.getSetup();
        for( ListenerInfo info : list )
        {
            EventListenerContext ctx = null;
            ThreadContext parent = null;
            try
            {
                // A negative module id is delivered under module 0.
                ctx = new EventListenerContext( setup, Math.max( 0, event.getModuleId() ), "event-processor" );
                parent = ThreadContext.push( ctx );
                info.listener.notify( event, ctx );
                // Commits only when notify returns normally; a failing listener is logged and the
                // rest are still notified.
                ctx.commit();
            }
            catch( Throwable ex )
            {
                getLogger().error( "Error processing " + event + " by " + info.listener.getClass().getName(), ex );
            }
            finally
            {
                if( ctx != null )
                {
                    ThreadContext.pop( ctx, parent );
                    ctx.destroy();
                }
            }
        }
    }

    /**
     * Notifies the listeners at once, in the caller's thread. With a context in the thread they
     * work in its transaction, which the caller commits; otherwise in their own, committed after
     * the last listener.
     */
    public <E extends Event> E request( E event )
        throws BGException
    {
        if( event == null )
        {
            throw new BGException( "Событие не указано" );
        }
        List<ListenerInfo> list = listenersOf( event );
        if( list.isEmpty() )
        {
            return event;
        }

        Setup setup = Setup.getSetup();
        int moduleId = Math.max( 0, event.getModuleId() );
        ThreadContext current = ThreadContext.get();
        // A context that is not a ServerContext has no connections to share, so a new context is
        // created.
        boolean own = !(current instanceof ServerContext);
        EventListenerContext ctx = own ? new EventListenerContext( setup, moduleId, "event-processor" )
            : new EventListenerContext( setup, ((ServerContext)current).getConnectionSet(), moduleId, event.getUserId() );
        // in the caller's transaction its context stays current, so that events published after
        // commit wait for the caller's commit
        ThreadContext parent = own ? ThreadContext.push( ctx ) : null;
        try
        {
            for( ListenerInfo info : list )
            {
                info.listener.notify( event, ctx );
            }
            // A shared transaction is committed by the caller, not here.
            if( own )
            {
                ctx.commit();
            }
        }
        catch( BGException ex )
        {
            // BGException passes through unchanged; other exceptions are wrapped.
            throw ex;
        }
        catch( Exception ex )
        {
            throw new BGException( ex );
        }
        finally
        {
            // Only a context created here is popped and destroyed.
            if( own )
            {
                ThreadContext.pop( ctx, parent );
                ctx.destroy();
            }
        }
        return event;
    }

    /**
     * Puts the event into the thread's context to be published after its commit; without a
     * context the event is published at once.
     */
    public void publishAfterCommit( Event event )
        throws BGException
    {
        ThreadContext current = ThreadContext.get();
        if( current instanceof ServerContext )
        {
            ((ServerContext)current).publishAfterCommit( event );
        }
        else
        {
            // Without a server context there is no commit to wait for.
            publish( event );
        }
    }

    public <E extends Event> PoolEventPublisher<E> newPoolEventPublisher( Class<E> eventClass, int moduleId )
    {
        return newPoolEventPublisher( eventClass, moduleId, DEFAULT_POOL_SIZE, DEFAULT_POOL_DELAY );
    }

    /**
     * @param poolSize events gathered before they are published together
     * @param delay milliseconds after which gathered events are published anyway
     */
    public <E extends Event> PoolEventPublisher<E> newPoolEventPublisher( Class<E> eventClass, int moduleId, int poolSize, int delay )
    {
        return new PoolEventPublisher<>( this, eventClass, moduleId, poolSize, delay );
    }

    ScheduledExecutorService getTimer()
    {
        return timer;
    }

    /**
     * Asks the components listening for CrossComponentQueryEvent; the answers are keyed by
     * component.
     *
     * @param component the component asked, null - all
     */
    public Map<String, Object> doCrossComponentQuery( String component, int moduleId, String query, Object... args )
        throws BGException
    {
        // request runs in the caller's thread, so the result map is filled before it is read; with
        // no listeners the map is empty.
        return request( new CrossComponentQueryEvent( component, moduleId, query, args ) ).getResult();
    }
}
