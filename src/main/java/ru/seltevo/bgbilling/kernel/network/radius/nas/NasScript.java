/*
 * Wraps an optional BeanShell script for a RADIUS NAS and exposes four hook functions that callers
 * invoke around access and accounting request handling. The constructor evaluates the script once
 * into a single interpreter, records the method names it defines, and then builds each hook
 * through function(). A hook the script does not define becomes a no-op lambda. A defined hook
 * binds the five arguments as interpreter variables and calls the script method by name. All hooks
 * of one instance share that interpreter and lock on it, so calls run one at a time.
 */
package ru.seltevo.bgbilling.kernel.network.radius.nas;

import java.sql.Connection;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import bsh.Interpreter;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusPacket;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;

/**
 * Скрипт NAS (BeanShell): функции preprocessAccessRequest, postprocessAccessRequest,
 * preprocessAccountingRequest и postprocessAccountingRequest с параметрами (request, response,
 * con, conSlave, setup). Функция, которой в скрипте нет, ничего не делает.
 */
public class NasScript
{
    private static final Logger logger = LogManager.getLogger();

    public interface Function
    {
        public void processRequest( RadiusPacket request, RadiusPacket response, Connection con, Connection conSlave, Setup setup );
    }

    public final Function preprocessAccessRequest;
    public final Function postprocessAccessRequest;
    public final Function preprocessAccountingRequest;
    public final Function postprocessAccountingRequest;

    private final Interpreter interpreter;
    /**
     * Method names declared by the evaluated script; empty when the script is blank or fails to
     * evaluate.
     */
    private final List<String> methods;

    public NasScript( String script )
    {
        Interpreter bsh = null;
        List<String> names = List.of();
        if( Utils.notBlankString( script ) )
        {
            try
            {
                bsh = new Interpreter();
                bsh.eval( script );
                names = Arrays.asList( bsh.getNameSpace().getMethodNames() );
            }
            catch( Exception ex )
            {
                logger.error( "Error in NAS script: " + ex.getMessage(), ex );
                // Dropping the interpreter after a failed eval turns every hook into a no-op
                // instead of running a partly loaded script.
                bsh = null;
            }
        }
        interpreter = bsh;
        methods = names;

        // These must follow the two assignments above, since function() reads interpreter and
        // methods.
        preprocessAccessRequest = function( "preprocessAccessRequest" );
        postprocessAccessRequest = function( "postprocessAccessRequest" );
        preprocessAccountingRequest = function( "preprocessAccountingRequest" );
        postprocessAccountingRequest = function( "postprocessAccountingRequest" );
    }

    private Function function( String name )
    {
        if( interpreter == null || !methods.contains( name ) )
        {
            return ( request, response, con, conSlave, setup ) -> {};
        }
        return ( request, response, con, conSlave, setup ) -> {
            // The arguments travel as shared interpreter variables, so without this lock
            // concurrent calls would overwrite each other's values.
            synchronized( interpreter )
            {
                try
                {
                    interpreter.set( "request", request );
                    interpreter.set( "response", response );
                    interpreter.set( "con", con );
                    interpreter.set( "conSlave", conSlave );
                    interpreter.set( "setup", setup );
                    interpreter.eval( name + "( request, response, con, conSlave, setup );" );
                }
                catch( Exception ex )
                {
                    // Script errors are logged and not rethrown, so the caller continues as if the
                    // hook had completed.
                    logger.error( "Error in NAS script function " + name + ": " + ex.getMessage(), ex );
                }
            }
        };
    }
}
