/*
 * Serves an administration TCP port. Each connection sends one command, every registered
 * CommandListener receives it, and their non-blank replies are written back. The constructor
 * registers itself, binds the socket, preloads helper classes and starts the accept loop. Each
 * accepted socket is handled by its own daemon AdminPortThread. Listeners are kept as
 * SoftReferences in a synchronized list, so each reader skips references that have been cleared.
 * The command "stop" instead registers a shutdown handler that answers the client, then exits the
 * JVM. sendCommand is the client side: it sends arguments as one line and prints the reply.
 */
package ru.seltevo.bgbilling.kernel.application.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.ref.SoftReference;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffTreesCache;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.bootstrap.Shutdown;

/**
 * Слушает порт администрирования и передаёт полученные команды зарегистрированным слушателям.
 */
public class CommandPortListener
    extends Thread
    implements CommandListener
{
    private static final Logger log = LogManager.getLogger();

    /**
     * Soft references let the garbage collector clear a listener under memory pressure; entries
     * stay in the list until removeListener purges them.
     */
    private List<SoftReference<CommandListener>> listeners = Collections.synchronizedList( new ArrayList<SoftReference<CommandListener>>() );

    private String host;
    private int port = 0;

    /**
     * Bound by initSocket before start(), so run always finds it set.
     */
    private ServerSocket server;

    public CommandPortListener( String host, int port )
        throws IOException
    {
        this.host = host;
        this.port = port;

        // Registered first, so it answers "help" and its own line heads the help output, which
        // follows list order.
        addListener( this );

        // инициализация сокета
        initSocket();

        // Подгрузка используемых внешних классов
        try
        {
            // Loading these classes during construction makes a classpath problem fail at startup
            // with exit code 2, not later when a connection or shutdown needs them.
            Class.forName( TariffTreesCache.class.getName() );
            Class.forName( AdminPortThread.class.getName() );
            Class.forName( OnStopShutdown.class.getName() );
        }
        catch( ClassNotFoundException ex )
        {
            log.error( "Error classpath? not found class: {}", ex.toString() );
            System.exit( 2 );
        }

        // стартует поток, который слушает указанный порт и выполняет полученные в запросах команды
        start();
    }

    /**
     * Duplicates are detected with equals against current referents; a duplicate is logged and not
     * added.
     */
    public void addListener( CommandListener l )
    {
        if( listeners.stream().filter( ref -> ref.get().equals( l ) ).findFirst().isPresent() )
        {
            log.error( "Listener " + l + " already added!" );
            return;
        }
        listeners.add( new SoftReference<CommandListener>( l ) );
    }

    /**
     * Удаление из очереди
     * 
     * @param l
     */
    public void removeListener( final CommandListener l )
    {
        // One pass removes every entry equal to l and also purges entries whose referent has been
        // cleared. Errors are logged, not thrown.
        try
        {
            final Iterator<SoftReference<CommandListener>> iter = listeners.iterator();
            while( iter.hasNext() )
            {
                final SoftReference<CommandListener> ref = iter.next();
                if( ref == null || ref.get() == null )
                {
                    iter.remove();
                }
                else
                {
                    final CommandListener listener = ref.get();
                    if( listener != null && listener.equals( l ) )
                    {
                        iter.remove();
                    }
                }
            }
        }
        catch( Exception ex )
        {
            log.error( "error remove listener " + l, ex );
        }
    }

    /**
     * Инициализация сокета
     * 
     * @throws IOException
     */
    private void initSocket()
        throws IOException
    {
        try
        {
            // A blank host listens on all local addresses with the default backlog; otherwise it
            // binds to that address with a backlog of 50.
            if (Utils.isBlankString(host))
                server = new ServerSocket( port );
            else
                server = new ServerSocket( port, 50, InetAddress.getByName(host) );
        }
        catch( IOException ex )
        {
            // The message shows host only when given, e.g. "Admin port 9999 is busy!" or "Admin
            // port localhost:9999 is busy!". Rethrowing makes the constructor fail.
            System.err.println( "Admin port " + (Utils.isBlankString(host)?"":host + ":") + port + " is busy! [" + ex.getMessage() + "]" );
            throw ex;
        }
    }

    /**
     * Вспомогательный класс - обработка подключения к порту администрирования
     */
    private final class AdminPortThread
        extends Thread
    {
        private final Socket socket;

        private final BufferedReader br;
        private final PrintWriter out;

        /**
         * The handler starts itself. Being a daemon, an open admin connection does not keep the
         * JVM alive.
         */
        public AdminPortThread( Socket socket )
            throws Exception
        {
            this.socket = socket;

            br = ServerUtils.getSocketIn( socket );
            out = ServerUtils.getSocketOut( socket );

            setDaemon( true );
            start();
        }

        /**
         * Splits at the first space: "reload tariff 5" gives command "reload" and params "tariff
         * 5". An empty line becomes "help".
         */
        private void doCommand( final String line )
        {
            String command = line;
            String params = "";
            int pos = line.indexOf( " " );
            if( pos > 0 )
            {
                command = line.substring( 0, pos );
                params = line.substring( pos + 1, line.length() );
            }
            if( Utils.isBlankString( command ) )
                command = "help";

            // Every listener receives the command and every non-blank reply is printed, so several
            // listeners may answer one command. A blank reply means "not mine".
            boolean commandExecuted = false;

            // передает команду всем зарегистрированным слушателям
            for( SoftReference<CommandListener> ref : listeners )
            {
                CommandListener l = ref.get();
                if( l == null )
                    continue;
                String result = l.executeCommand( command, params );
                if( Utils.notBlankString( result ) )
                {
                    commandExecuted = true;
                    out.println( result );
                }
            }

            if( !commandExecuted )
                out.println( "Command '" + command + "' not found." );
        }

        @Override
        public void run()
        {
            try
            {
                // Lines are read until a blank line or end of stream and joined with no separator,
                // so "foo", "bar", "" yields "foobar".
                final StringBuilder buf = new StringBuilder();
                String line = null;
                while( (line = br.readLine()) != null )
                {
                    if( Utils.isBlankString( line ) )
                        break;
                    buf.append( line );
                }

                final String command = buf.toString();

                log.info( "Admin command: " + command );

                // по команде stop выполнение приложения прерывается
                if( command.equals( "stop" ) )
                {
                    try
                    {
                        // The handler answers and closes the socket during shutdown. System.exit
                        // does not return, so the close below runs only for other commands.
                        Shutdown.addOnShutdown( new OnStopShutdown( socket, out ) );
                    }
                    catch( Throwable e )
                    {
                        e.printStackTrace();
                    }

                    System.exit( 0 );
                }
                else
                {
                    doCommand( command ); 
                }
                // Closing ends the client's read loop in sendCommand.
                socket.close();
            }
            catch( Exception ex )
            {
                System.err.println( "error AdminPortThread.run" );
                ex.printStackTrace();
            }
        }
    }

    /**
     * Обработчик остановки приложения
     */
    private static class OnStopShutdown
        implements Shutdown.OnShutdown
    {
        private Socket socket;
        private PrintWriter out;

        /**
         * Keeps the stop client's socket and writer so the reply can be sent while the application
         * shuts down.
         */
        public OnStopShutdown( Socket socket, PrintWriter out )
        {
            this.socket = socket;
            this.out = out;
        }

        @Override
        public void onShutdown()
        {
            try
            {
                // Flushing before close makes sure the reply leaves even if the writer does not
                // flush on println.
                out.println( "App stopped." );
                out.flush();
                socket.close();
            }
            catch( IOException e )
            {
                e.printStackTrace();
            }
        }
    }

    // в потоке ожидаются и обрабатываются запросы на соединение с портом администрирования
    @Override
    public void run()
    {
        System.out.println( "Starting CommandPortListener on port " + port );

        // The loop never exits; an accept or handler-creation error is printed and the next
        // connection is awaited.
        while( true )
        {
            try
            {
                Socket socket = server.accept();

                new AdminPortThread( socket );
            }
            catch( Exception ex )
            {
                System.err.println( "error CommandPortListener.run" );
                ex.printStackTrace();
            }
        }
    }

    // отправляет переданную команду на указанный хост и порт
    public static void sendCommand( String host, int port, String[] args )
    {
        // Arguments containing a space are wrapped in quotes, and each argument gets a trailing
        // space that trim removes. {"a", "b c"} becomes a "b c".
        StringBuffer command = new StringBuffer();
        for( int i=0; i<args.length; i++ )
        {
            if( args[i].contains( " " ) )
            {
                // TODO: экранировать
                command.append( "\"" ).append( args[i] ).append( "\"" ).append( " " );
            }
            else
            {
                command.append( args[i] ).append( " " );
            }
        }

        final InetAddress inetAddress;
        try
        {
            inetAddress = InetAddress.getByName(host);
        }
        catch( Exception ex )
        {
            System.err.println( "Error: host " + host + ": " + ex.getLocalizedMessage() );
            ex.printStackTrace();
            return;
        }

        try( Socket socket = new Socket( inetAddress, port ) )
        {
            // The read timeout in ms comes from the socket.timeout system property, with 30000
            // passed to the parser as the default.
            socket.setSoTimeout( Utils.parseInt( System.getProperty( "socket.timeout" ), 30000 ) );

            PrintWriter out = new PrintWriter( socket.getOutputStream(), true );
            out.println( command.toString().trim() );
            // The blank line ends the request, matching the server's read loop.
            out.println( "" );

            String line = null;

            BufferedReader in = new BufferedReader( new InputStreamReader( socket.getInputStream() ) );
            // Prints the reply until the server closes the connection.
            while( (line = in.readLine() ) != null)
                System.out.println( line );
        }
        catch( SocketTimeoutException ex )
        {
            System.err.println( "Error: " + host + ":" + port + " unavailable: " + ex.getLocalizedMessage() );
        }
        catch( Exception ex )
        {
            System.err.println( "Error: " + host + ":" + port + ": " + ex.getLocalizedMessage() );
        }
    }

    @Override
    public String getCommandsHelp()
    {
        return "help - show Help\n";
    }

    // выполняет команды, полученные с командной строки
    @Override
    public String executeCommand( String command, String param )
    {
        // Any command other than "help" returns an empty string, which doCommand treats as not
        // handled by this listener.
        StringBuilder result = new StringBuilder();
        if( "help".equals( command ) )
        {
            result.append( "Help:\n" );
            for( SoftReference<CommandListener> ref : listeners )
            {
                CommandListener l = ref.get();
                if( l != null )
                {
                    String commandsHelp = l.getCommandsHelp();
                    if( commandsHelp != null )
                        result.append( commandsHelp );
                }
            }
        }
        return result.toString();
    }

    public void setApplicationBean(Object applicationBean)
    {
    }
}
