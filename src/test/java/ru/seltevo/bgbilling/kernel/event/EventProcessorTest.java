/*
 * Checks how EventProcessor delivers events to listeners registered in the tests. request runs
 * listeners at once and returns the event they changed. publish hands events to listeners on
 * another thread and filters by module. publishAfterCommit holds an event until the pushed
 * ServerContext commits, and a PoolEventPublisher holds events until it is closed. In the
 * asynchronous cases results are collected through latches and a thread-safe list.
 */
package ru.seltevo.bgbilling.kernel.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.ContractStatus;
import ru.seltevo.bgbilling.kernel.event.events.ContractServicesChangedEvent;
import ru.seltevo.bgbilling.kernel.event.events.ContractStatusChangedTopicEvent;
import ru.seltevo.bgbilling.kernel.event.events.system.ContractDeleteEvent;
import ru.seltevo.bgbilling.kernel.event.events.system.ModuleConfigModifiedEvent;
import ru.seltevo.common.worker.ThreadContext;

/**
 * Доставка событий в процессе: request - сразу и с ответом обработчика, publish - в фоне и только
 * обработчикам своего модуля, publishAfterCommit - после фиксации контекста, PoolEventPublisher -
 * при закрытии.
 */
public class EventProcessorTest
{
    @Test
    public void requestLetsListenerRefuse()
        throws Exception
    {
        EventProcessor ep = EventProcessor.getInstance();
        // The listener sets an error only when the event is a check for contract 1001.
        ep.addListener( (EventListener<ContractDeleteEvent>)( e, ctx ) -> {
            if( e.isCheck() && e.getContractId() == 1001 )
            {
                e.setError( "Договор нельзя удалить" );
            }
        }, ContractDeleteEvent.class );

        // Only the check for contract 1001 gets the error; the non-check event and the check for
        // 1002 come back without one.
        assertEquals( "Договор нельзя удалить", ep.request( new ContractDeleteEvent( 0, 1, 1001, true ) ).getError() );
        assertNull( ep.request( new ContractDeleteEvent( 0, 1, 1001, false ) ).getError() );
        assertNull( ep.request( new ContractDeleteEvent( 0, 1, 1002, true ) ).getError() );
    }

    @Test
    public void publishReachesOnlyListenersOfTheModule()
        throws Exception
    {
        EventProcessor ep = EventProcessor.getInstance();
        // The listener runs on a background thread, so the collected ids go into a thread-safe
        // list.
        List<Integer> modules = new CopyOnWriteArrayList<>();
        CountDownLatch latch = new CountDownLatch( 1 );
        // Registered with module 7; the listener records the module of each event it receives and
        // releases the latch.
        ep.addListener( (EventListener<ModuleConfigModifiedEvent>)( e, ctx ) -> {
            modules.add( e.getModuleId() );
            latch.countDown();
        }, ModuleConfigModifiedEvent.class, 7, null );

        ep.publish( new ModuleConfigModifiedEvent( 3, 0 ) );
        ep.publish( new ModuleConfigModifiedEvent( 7, 0 ) );

        // The latch opens on the first delivery. The extra 200 ms leaves time for a module 3 event
        // to show up if it were delivered before the list is checked.
        assertTrue( latch.await( 5, TimeUnit.SECONDS ) );
        Thread.sleep( 200 );
        // Only module 7 may appear; a delivered module 3 event would make the list [3, 7] or [7,
        // 3].
        assertEquals( List.of( 7 ), modules );
    }

    @Test
    public void publishAfterCommitWaitsForTheCommit()
        throws Exception
    {
        EventProcessor ep = EventProcessor.getInstance();
        CountDownLatch latch = new CountDownLatch( 1 );
        ep.addListener( (EventListener<ContractStatusChangedTopicEvent>)( e, ctx ) -> latch.countDown(), ContractStatusChangedTopicEvent.class );

        ServerContext context = new ServerContext( null, 0, 1 );
        // The context is pushed onto the current thread so publishAfterCommit can tie the event to
        // it; finally pops it and restores the previous context.
        ThreadContext parent = ThreadContext.push( context );
        try
        {
            ep.publishAfterCommit( new ContractStatusChangedTopicEvent( new ContractStatus().setContractId( 3000 ), 1 ) );
            // Nothing may arrive within 300 ms before the commit.
            assertFalse( latch.await( 300, TimeUnit.MILLISECONDS ) );
            context.commit();
            // After commit the event must arrive within 5 seconds.
            assertTrue( latch.await( 5, TimeUnit.SECONDS ) );
        }
        finally
        {
            ThreadContext.pop( context, parent );
        }
    }

    @Test
    public void poolPublisherPublishesOnClose()
        throws Exception
    {
        EventProcessor ep = EventProcessor.getInstance();
        CountDownLatch latch = new CountDownLatch( 3 );
        ep.addListener( (EventListener<ContractServicesChangedEvent>)( e, ctx ) -> latch.countDown(), ContractServicesChangedEvent.class );

        // The publisher is closed by try-with-resources when the block ends.
        try( PoolEventPublisher<ContractServicesChangedEvent> publisher = ep.newPoolEventPublisher( ContractServicesChangedEvent.class, 0, 10, 60000 ) )
        {
            for( int i = 0; i < 3; i++ )
            {
                publisher.publish( new ContractServicesChangedEvent( 2000 + i ) );
            }
            // All three events are still held: the latch count is unchanged before close.
            assertEquals( 3, latch.getCount() );
        }
        // Closing the publisher sends the held events, counting the latch down to zero.
        assertTrue( latch.await( 5, TimeUnit.SECONDS ) );
    }
}
