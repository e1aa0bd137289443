/*
 * Runs a dynamically loaded script class by name. One entry creates a GlobalScript against the
 * caller's connection set and streams. Another entry splits a command line into a class name and
 * arguments. The array entry either runs a GlobalScript in a fresh server context and logs its
 * output, or calls a static main, always restoring the previous thread context.
 */
package ru.seltevo.bgbilling.kernel.script.server.bean;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.dynamic.server.DynamicClassManager;
import ru.seltevo.bgbilling.kernel.script.server.dev.GlobalScript;
import ru.seltevo.bgbilling.kernel.script.server.dev.GlobalScriptBase;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.sql.ConnectionSet;
import ru.seltevo.common.worker.ThreadContext;

public class GlobalScriptInvoker
{
    private static final Logger logger = LogManager.getLogger();

    /**
     * This overload pushes no context and commits nothing, and only GlobalScriptBase instances
     * receive the streams and params.
     */
    public static void invoke(String className, ConnectionSet set, final PrintStream out, final PrintStream err, final ParameterMap params) throws Throwable
    {
        GlobalScript script = DynamicClassManager.getInstance().newInstance( GlobalScript.class, className );
        if( script instanceof GlobalScriptBase )
        {
            ((GlobalScriptBase)script).setErrorStream( err );
            ((GlobalScriptBase)script).setOutputStream( out );
            ((GlobalScriptBase)script).setParams( params );
        }

        script.execute( Setup.getSetup(), set );
    }

    public static void invoke(String command) throws Exception
    {
        final String className;

        List<String> args = new ArrayList<String>();
        // Each token is either a double-quoted run, captured without quotes in group 1, or an
        // unquoted run ended by whitespace or end of input, in group 2. For example, Foo "a b" c
        // gives Foo, a b and c.
        Matcher m = Pattern.compile( "(?:\\A|[\\s]*)(?:(?:\"(.+?)\")|(?:(.+?)))(?:[\\s]|\\z)" ).matcher( command );
        String k;
        while( m.find() )
        {
            k = m.group( 1 );
            if( k == null )
                k = m.group( 2 );
            args.add( k );
        }
        // An empty command yields no tokens and is rejected with the command as the message.
        if( args.size() == 0 )
            throw new IllegalArgumentException( command );

        className = args.remove( 0 );

        invoke( className, args.toArray( new String[args.size()] ) );
    }

    /**
     * Метод, используемый для выполнения разовых скриптов.<br>
     * Поддерживается два варианта скриптов:<br>
     *   1) реализующие {@link GlobalScript}.<br>
     *   2) использующие метод main.
     *
     */
    public static void invoke(final String className, final String[] args) throws Exception
    {
        // A class implementing GlobalScript runs through execute; any other class must have a
        // public main(String[]) that can be invoked without an instance.
        Class<?> clazz = DynamicClassManager.getInstance().loadClass( className );
        if( GlobalScript.class.isAssignableFrom( clazz ) )
        {
            GlobalScript script = (GlobalScript)clazz.getConstructor().newInstance();

            Setup setup = Setup.getSetup();

            // The pushed context supplies the script's connection set, and the returned parent is
            // kept so finally can restore it.
            ServerContext context = new ServerContext( setup, 0, 0 );
            ThreadContext parentContext = ServerContext.push( context );

            // Output is buffered in memory and logged only after the script ends, out at info
            // level and err at error level, skipping empty buffers.
            final ByteArrayOutputStream outBaos = new ByteArrayOutputStream();
            final PrintStream out = new PrintStream( outBaos );

            final ByteArrayOutputStream errBaos = new ByteArrayOutputStream();
            final PrintStream err = new PrintStream( errBaos );

            try
            {
                if( script instanceof GlobalScriptBase )
                {
                    ((GlobalScriptBase)script).setErrorStream( err );
                    ((GlobalScriptBase)script).setOutputStream( out );
                    // Each argument becomes a parameter key with a null value, e.g. args a and b
                    // give keys a and b, both mapped to null.
                    Map<String, String> data = new HashMap<String, String>();
                    for( String arg : args )
                        data.put( arg, null );
                    ((GlobalScriptBase)script).setParams( new ParameterMap.DefaultParameterMap( data ) );
                }

                script.execute( setup, context.getConnectionSet() );

                // Commit runs only if execute returns normally; on an exception, finally still
                // restores the context and logs output without committing.
                context.commit();
            }
            finally
            {
                ThreadContext.pop( context, parentContext );

                out.flush();
                err.flush();
                if( outBaos.size() > 0 )
                    logger.info( outBaos.toString() );
                if( errBaos.size() > 0 )
                    logger.error( errBaos.toString() );
            }
        }
        else
        {
            Setup setup = Setup.getSetup();

            ServerContext context = new ServerContext( setup, 0, 0 );
            ThreadContext parentContext = ServerContext.push( context );
            try
            {
                Method main = clazz.getMethod( "main", String[].class );
                // Wrapping args in Object[] makes reflection pass it as the single String[]
                // argument instead of spreading it as varargs.
                main.invoke( null, new Object[]{ args } );

                // An exception from main arrives wrapped in InvocationTargetException and skips
                // this commit.
                context.commit();
            }
            finally
            {
                ThreadContext.pop( context, parentContext );
            }
        }
    }
}
