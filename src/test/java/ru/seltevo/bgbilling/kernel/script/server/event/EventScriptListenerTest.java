/*
 * Starts the event processor with a real Setup and pooled database connections. The tests store
 * event-to-script bindings, fire test events and record in static lists which handlers ran. The
 * connections use autocommit, so every row is committed at once. Each test deletes its rows in a
 * finally block and then sends an event that reports the change to the processor. The assertions
 * follow request directly, so they rely on the handlers having run by the time request returns.
 */
package ru.seltevo.bgbilling.kernel.script.server.event;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.bgbilling.kernel.script.common.ScriptFunctionModifiedEvent;
import ru.seltevo.bgbilling.kernel.script.common.bean.EventScriptLink;
import ru.seltevo.bgbilling.kernel.script.common.bean.Function;
import ru.seltevo.bgbilling.kernel.script.server.dao.EventScriptLinkDao;
import ru.seltevo.bgbilling.kernel.script.server.dao.FunctionDao;
import ru.seltevo.bgbilling.kernel.script.server.dev.EventScriptBase;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.sql.ConnectionSet;

/**
 * Привязки event_script_link: после старта обработчика событий класс привязки вызывается для события
 * своего класса; привязка к скрипту, не назначенному договору события, не срабатывает; функция BeanShell
 * скрипта, назначенного договору, выполняется для события договора.
 */
public class EventScriptListenerTest
{
    /**
     * Thread-safe lists filled by handlers and read by the tests; they are never cleared, and the
     * checks test identity with allMatch rather than exact sizes.
     */
    static final List<Event> global = new CopyOnWriteArrayList<>();
    static final List<Event> contract = new CopyOnWriteArrayList<>();
    /**
     * Public because the BeanShell function text refers to it by the full class name.
     */
    public static final List<Object> function = new CopyOnWriteArrayList<>();
    private static Setup setup;

    @BeforeAll
    public static void start()
    {
        // Installed as the shared setup and handed to the processor, which is started once for
        // both tests.
        setup = new Setup( "data", "data" );
        Setup.setSetup( setup );
        EventProcessor.getInstance().start( setup );
    }

    public static class TestEvent
        extends Event
    {
        public TestEvent( int contractId )
        {
            // Only the contract id varies; the other two constructor values stay zero.
            super( 0, contractId, 0 );
        }
    }

    public static class GlobalHandler
        extends EventScriptBase<TestEvent>
    {
        @Override
        public void onEvent( TestEvent event, Setup setup, ConnectionSet connectionSet )
        {
            global.add( event );
        }
    }

    public static class ContractHandler
        extends EventScriptBase<TestEvent>
    {
        @Override
        public void onEvent( TestEvent event, Setup setup, ConnectionSet connectionSet )
        {
            contract.add( event );
        }
    }

    @Test
    public void linkedClassRunsForItsEvent()
        throws Exception
    {
        EventProcessor ep = EventProcessor.getInstance();

        // The key is "0_" plus the binary class name, for example
        // "0_ru.seltevo.bgbilling.kernel.script.server.event.EventScriptListenerTest$TestEvent";
        // the function test registers the same form.
        String key = "0_" + TestEvent.class.getName();
        // Script id 0 binds the global handler. The other link binds script 999999, which is never
        // assigned to contract 999999 through contract_script, so its handler must stay silent.
        EventScriptLink globalLink = new EventScriptLink().setTitle( "test global" ).setEnable( true ).setScriptId( 0 )
            .setEventKey( key ).setClassName( GlobalHandler.class.getName() );
        EventScriptLink contractLink = new EventScriptLink().setTitle( "test script" ).setEnable( true ).setScriptId( 999999 )
            .setEventKey( key ).setClassName( ContractHandler.class.getName() );
        try( Connection con = setup.getDBConnectionFromPool() )
        {
            // With autocommit the links are committed rows, so the finally block must remove them.
            con.setAutoCommit( true );
            EventScriptLinkDao dao = new EventScriptLinkDao( con );
            dao.update( globalLink );
            dao.update( contractLink );
            try
            {
                // Announces the new link to the processor before the test event is fired.
                ep.request( new EventScriptLinkModifiedEvent( globalLink ) );
                TestEvent event = new TestEvent( 999999 );
                ep.request( event );

                assertFalse( global.isEmpty() );
                // Every recorded event must be this very instance, and contract must stay empty.
                assertTrue( global.stream().allMatch( e -> e == event ) );
                assertTrue( contract.isEmpty() );
            }
            finally
            {
                dao.delete( globalLink.getId() );
                dao.delete( contractLink.getId() );
                // Announces the removal only after both rows are gone.
                ep.request( new EventScriptLinkDeletedEvent( globalLink.getId() ) );
            }
        }
    }

    @Test
    public void functionOfContractScriptRuns()
        throws Exception
    {
        EventProcessor ep = EventProcessor.getInstance();
        try( Connection con = setup.getDBConnectionFromPool(); Statement st = con.createStatement() )
        {
            con.setAutoCommit( true );
            // RETURN_GENERATED_KEYS lets the new script id be read just below.
            st.executeUpdate( "INSERT INTO script SET title='test event function'", Statement.RETURN_GENERATED_KEYS );
            int scriptId;
            try( ResultSet rs = st.getGeneratedKeys() )
            {
                rs.next();
                scriptId = rs.getInt( 1 );
            }
            Function fn = new Function().setScriptId( scriptId ).setTitle( "onTestEvent" ).setUserId( 1 )
                .setScript( EventScriptListenerTest.class.getName() + ".function.add( event );" );
            fn.getEventTypeIdList().add( "0_" + TestEvent.class.getName() );
            FunctionDao functionDao = new FunctionDao( con );
            functionDao.update( fn );
            // Assigns the new script to contract 888888 only; contract 888889 has no assignment.
            try( PreparedStatement ps = con.prepareStatement( "INSERT INTO contract_script SET cid=?, script_id=?" ) )
            {
                ps.setInt( 1, 888888 );
                ps.setInt( 2, scriptId );
                ps.executeUpdate();
            }
            try
            {
                ep.request( new ScriptFunctionModifiedEvent( fn.getId() ) );
                TestEvent event = new TestEvent( 888888 );
                event.setLogFunctionProcess( false );
                TestEvent other = new TestEvent( 888889 );
                other.setLogFunctionProcess( false );
                ep.request( event );
                ep.request( other );

                assertFalse( function.isEmpty() );
                // Only the event for 888888 may be recorded; the one for 888889, fired right after
                // it, must not appear.
                assertTrue( function.stream().allMatch( e -> e == event ) );
            }
            finally
            {
                // Rows that refer to the function and the script are deleted first, then the
                // function and the script themselves, and a last event reports the function id
                // again.
                st.executeUpdate( "DELETE FROM contract_script WHERE script_id=" + scriptId );
                st.executeUpdate( "DELETE FROM script_function_event_type WHERE fid=" + fn.getId() );
                functionDao.delete( fn.getId() );
                st.executeUpdate( "DELETE FROM script WHERE id=" + scriptId );
                ep.request( new ScriptFunctionModifiedEvent( fn.getId() ) );
            }
        }
    }
}
