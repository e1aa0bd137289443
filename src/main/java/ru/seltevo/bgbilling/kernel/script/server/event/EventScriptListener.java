/*
 * Dispatches every received event to handlers configured in the database, and caches those
 * handlers in two maps. notify first treats link and function change events as cache invalidation.
 * It then looks up links by the event's class name and walks the function keys whose class part
 * matches, checking the module prefix with moduleMatches and the contract's assigned scripts with
 * scriptAssigned. Link handlers are created from dynamic code on each event. Functions run as
 * BeanShell through runFunction, which captures output and errors and writes a process log entry.
 * A failing handler is logged and does not stop the others.
 */
package ru.seltevo.bgbilling.kernel.script.server.event;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.contract.api.server.dao.ContractScriptDao;
import ru.seltevo.bgbilling.kernel.contract.script.common.bean.ContractScript;
import ru.seltevo.bgbilling.kernel.dynamic.server.DynamicClassManager;
import ru.seltevo.bgbilling.kernel.event.EventListener;
import ru.seltevo.bgbilling.kernel.event.EventListenerContext;
import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.bgbilling.kernel.script.common.ScriptFunctionModifiedEvent;
import ru.seltevo.bgbilling.kernel.script.common.bean.EventScriptLink;
import ru.seltevo.bgbilling.kernel.script.common.bean.Function;
import ru.seltevo.bgbilling.kernel.script.server.bean.ScriptInstance;
import ru.seltevo.bgbilling.kernel.script.server.dao.EventScriptLinkDao;
import ru.seltevo.bgbilling.kernel.script.server.dao.FunctionDao;
import ru.seltevo.bgbilling.kernel.script.server.dev.EventScript;
import ru.seltevo.common.sql.ConnectionSet;

/**
 * Выполняет обработчики событий по классу события (тип события "mid_классСобытия"):
 * <ul>
 * <li>привязки event_script_link - класс динамического кода (EventScript); привязка скрипта 0 действует для
 * всех событий, иначе - для событий договоров, которым назначен скрипт;</li>
 * <li>функции скриптов поведения (BeanShell), отмеченные типом события, - для событий договоров, которым
 * назначен скрипт функции; выполнение пишется в log_function_process.</li>
 * </ul>
 */
public class EventScriptListener
    extends BGLogger
    implements EventListener<Event>
{
    /**
     * Включённые привязки по имени класса события; null - перечитать из БД.
     */
    private volatile Map<String, List<EventScriptLink>> links;

    /**
     * Функции по ключу типа события "mid_классСобытия"; null - перечитать из БД.
     */
    private volatile Map<String, List<Function>> functions;

    @Override
    public void notify( Event event, EventListenerContext ctx )
    {
        // Change events only clear a cache and return, so they are never dispatched to handlers
        // themselves. The next ordinary event reloads the cleared map from the database.
        if( event instanceof EventScriptLinkModifiedEvent || event instanceof EventScriptLinkDeletedEvent )
        {
            links = null;
            return;
        }
        if( event instanceof ScriptFunctionModifiedEvent )
        {
            functions = null;
            return;
        }

        // The full class name is the lookup key, so a subclass of a configured event class does
        // not match it.
        String className = event.getClass().getName();
        List<EventScriptLink> linkList;
        Map<String, List<Function>> functionMap;
        try
        {
            // If either cache fails to load, the error is logged once and every handler is skipped
            // for this event. The failed map stays null and is loaded again on the next event.
            linkList = getLinks( ctx ).get( className );
            functionMap = getFunctions( ctx );
        }
        catch( Exception ex )
        {
            getLogger().error( "Error loading event scripts", ex );
            return;
        }

        if( linkList != null )
        {
            for( EventScriptLink link : linkList )
            {
                try
                {
                    // Each link gets both checks: its key's mid prefix against the event's module
                    // or plugin, then its script against the event's contract, which queries the
                    // database unless the script id is 0.
                    if( moduleMatches( link.getEventKey(), event ) && scriptAssigned( link.getScriptId(), event, ctx ) )
                    {
                        // A handler instance is requested from DynamicClassManager by class name
                        // for every matching link on every event.
                        @SuppressWarnings( "unchecked" )
                        EventScript<Event> script = DynamicClassManager.getInstance().newInstance( EventScript.class, link.getClassName() );
                        script.onEvent( event, ctx.getSetup(), ctx.getConnectionSet() );
                    }
                }
                catch( Exception ex )
                {
                    getLogger().error( "Error processing event script \"" + link.getTitle() + "\" for " + event, ex );
                }
            }
        }

        // Functions are not indexed by class, so every key is scanned and kept only if the part
        // after the first '_' equals the class name. Example: key 'p3_a.b.SomeEvent' passes for an
        // event of class a.b.SomeEvent whose plugin id is 3.
        for( Map.Entry<String, List<Function>> entry : functionMap.entrySet() )
        {
            String key = entry.getKey();
            if( !key.substring( key.indexOf( '_' ) + 1 ).equals( className ) || !moduleMatches( key, event ) )
            {
                continue;
            }
            for( Function function : entry.getValue() )
            {
                try
                {
                    // Functions need a contract even when their script id is 0. Links differ:
                    // script 0 runs for them even without a contract.
                    if( event.getContractId() > 0 && scriptAssigned( function.getScriptId(), event, ctx ) )
                    {
                        runFunction( function, event, ctx );
                    }
                }
                catch( Exception ex )
                {
                    getLogger().error( "Error processing function \"" + function.getTitle() + "\" for " + event, ex );
                }
            }
        }
    }

    private Map<String, List<EventScriptLink>> getLinks( EventListenerContext ctx )
        throws Exception
    {
        // The volatile field is read once into a local, so a concurrent reset to null between the
        // check and the return cannot make this method return null.
        Map<String, List<EventScriptLink>> result = links;
        if( result == null )
        {
            result = new HashMap<>();
            for( EventScriptLink link : new EventScriptLinkDao( ctx.getConnectionSet().getConnection() ).getScriptLinkList() )
            {
                // Disabled links are skipped, as are keys with no '_' or with '_' at position 0.
                // Example: the key '0_a.b.E' is stored under 'a.b.E'.
                int pos = link.getEventKey() != null ? link.getEventKey().indexOf( '_' ) : -1;
                if( link.isEnable() && pos > 0 )
                {
                    result.computeIfAbsent( link.getEventKey().substring( pos + 1 ), k -> new ArrayList<>() ).add( link );
                }
            }
            // The map is published only after it is fully built, so readers never see it half
            // filled. Two threads may build it at the same time; the last write wins.
            links = result;
        }
        return result;
    }

    private Map<String, List<Function>> getFunctions( EventListenerContext ctx )
        throws Exception
    {
        Map<String, List<Function>> result = functions;
        if( result == null )
        {
            // a function is listed once for each of its event types
            Map<Integer, Function> unique = new LinkedHashMap<>();
            for( Function function : new FunctionDao( ctx.getConnectionSet().getConnection() ).getEventProcessFunctions() )
            {
                // putIfAbsent keeps the first row for each id, so the duplicates described above
                // collapse to one function and the LinkedHashMap keeps the query order.
                unique.putIfAbsent( function.getId(), function );
            }
            result = new HashMap<>();
            for( Function function : unique.values() )
            {
                // A function is added to the list of every qualifying key it has, so a function
                // with two event types appears in two lists.
                for( String key : function.getEventTypeIdList() )
                {
                    // This is the same rule as for links: '_' must not be the first character.
                    // moduleMatches relies on this when it cuts off the prefix.
                    if( key.indexOf( '_' ) > 0 )
                    {
                        result.computeIfAbsent( key, k -> new ArrayList<>() ).add( function );
                    }
                }
            }
            functions = result;
        }
        return result;
    }

    /**
     * Код функции выполняется с переменными event, setup, con, conSlave.
     */
    private void runFunction( Function function, Event event, EventListenerContext ctx )
    {
        // The start time is used both for the log entry and for the duration computed at the end.
        Calendar time = new GregorianCalendar();
        ConnectionSet connectionSet = ctx.getConnectionSet();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        StringWriter exceptions = new StringWriter();
        StringBuilder warnings = new StringBuilder();

        Map<String, Object> vars = new HashMap<>();
        vars.put( "event", event );
        vars.put( "setup", ctx.getSetup() );
        vars.put( "con", connectionSet.getConnection() );
        vars.put( "conSlave", connectionSet.getSlaveConnection() );

        // Each run gets a fresh interpreter, so variables from one run never carry over to the
        // next.
        ScriptInstance instance = new ScriptInstance( function );
        // The print streams are closed when this block ends, before out and err are read for the
        // log.
        try( PrintStream outStream = new PrintStream( out ); PrintStream errStream = new PrintStream( err ) )
        {
            try
            {
                instance.eval( outStream, errStream, vars );
                // The deprecation check runs only after a successful eval, so it sees the
                // variables the code created.
                ScriptInstance.DeprecatedCheker.checkOnDeprecated( instance.getInterpreter(), instance, warnings );
            }
            catch( Throwable ex )
            {
                // Any Throwable, including Errors raised by the script, is logged and recorded as
                // its message plus stack trace instead of propagating to notify.
                getLogger().error( "Eval error of function \"" + function.getTitle() + "\": " + ex.getMessage(), ex );
                exceptions.append( ex.getMessage() ).append( "\n" );
                ex.printStackTrace( new PrintWriter( exceptions ) );
            }
        }

        // An entry is written when the event asks for it or when an exception was recorded. A
        // successful run of an event that does not ask for logging writes nothing.
        if( event.isLogFunctionProcess() || exceptions.getBuffer().length() > 0 )
        {
            // The duration is the current time minus the start time, in milliseconds, so it
            // includes the deprecation check.
            FunctionDao.logFunctionProcess( ctx.getSetup(), connectionSet, time, event.getContractId(), function.getTitle(), out.toString(),
                                            err.toString(), exceptions.toString(), warnings.toString(),
                                            System.currentTimeMillis() - time.getTimeInMillis(), getLogger() );
        }
    }

    /**
     * mid типа события: 0 - событие ядра (любого модуля), pN - плагина N, N - модуля N.
     */
    private static boolean moduleMatches( String eventKey, Event event )
    {
        // The mid is the text before the first '_'. Examples: 'p3_X' gives 'p3', which matches
        // plugin id 3; '5_X' gives '5', which matches module id 5; '0_X' matches any event.
        String mid = eventKey.substring( 0, eventKey.indexOf( '_' ) );
        if( "0".equals( mid ) )
        {
            return true;
        }
        if( mid.startsWith( "p" ) )
        {
            // The comparison is textual, so 'p03' never matches plugin 3.
            return mid.substring( 1 ).equals( String.valueOf( event.getPluginId() ) );
        }
        return mid.equals( String.valueOf( event.getModuleId() ) );
    }

    /**
     * Скрипт 0 - для всех событий, иначе скрипт должен быть назначен договору события на время события.
     */
    private static boolean scriptAssigned( int scriptId, Event event, EventListenerContext ctx )
        throws Exception
    {
        if( scriptId == 0 )
        {
            return true;
        }
        // An event without a contract cannot have an assigned script, so no query is made.
        if( event.getContractId() <= 0 )
        {
            return false;
        }
        // Assignments are read for the event's own time when it has a timestamp, and otherwise for
        // the current moment.
        for( ContractScript contractScript : new ContractScriptDao( ctx.getConnectionSet().getConnection() )
            .getContractScriptList( event.getContractId(), event.getTimestamp() > 0 ? event.getTime().getTime() : new Date() ) )
        {
            // One matching assignment is enough. The DAO is queried on every call, with no
            // caching.
            if( contractScript.getScriptId() == scriptId )
            {
                return true;
            }
        }
        return false;
    }
}
