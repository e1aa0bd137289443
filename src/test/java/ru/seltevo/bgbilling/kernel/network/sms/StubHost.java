/*
 * Runs a stub server from the stubs directory as a child JVM. It gives the child a free local port
 * followed by any extra arguments and waits until the port accepts connections. Everything the
 * child prints goes to a temporary log that output returns, and close destroys the process.
 */
package ru.seltevo.bgbilling.kernel.network.sms;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Запуск заглушки внешнего сервера из stubs/ отдельным процессом.
 */
public class StubHost
    implements AutoCloseable
{
    private final Process process;
    private final int port;
    private final Path log;

    public StubHost( String stubFile, String... args )
        throws Exception
    {
        // Port 0 lets the system pick a free port; the socket is closed at once so the stub can
        // bind that number itself.
        try( ServerSocket socket = new ServerSocket( 0 ) )
        {
            port = socket.getLocalPort();
        }
        // Uses the java launcher of the running JRE and passes the .java file directly, so the
        // stub runs from source; the path is relative to the working directory.
        List<String> command = new ArrayList<>( List.of( Paths.get( System.getProperty( "java.home" ), "bin", "java" ).toString(),
            Paths.get( "stubs", stubFile ).toString(), String.valueOf( port ) ) );
        command.addAll( List.of( args ) );
        log = Files.createTempFile( stubFile, ".log" );
        // stderr is merged into the same log, so output also shows stub errors.
        process = new ProcessBuilder( command ).redirectErrorStream( true ).redirectOutput( log.toFile() ).start();
        // Polls every 200 ms for at most 60 seconds; a dead child ends the wait at once, and the
        // child is destroyed before the exception is thrown.
        long deadline = System.currentTimeMillis() + 60_000;
        while( true )
        {
            try( Socket socket = new Socket( "127.0.0.1", port ) )
            {
                // A successful connect means the stub is listening; try-with-resources closes the
                // probe socket.
                return;
            }
            catch( IOException e )
            {
                if( !process.isAlive() || System.currentTimeMillis() > deadline )
                {
                    process.destroy();
                    throw new IllegalStateException( "stub " + stubFile + " did not start", e );
                }
                Thread.sleep( 200 );
            }
        }
    }

    public int getPort()
    {
        return port;
    }

    public String url( String path )
    {
        return "http://127.0.0.1:" + port + path;
    }

    /**
     * Что заглушка напечатала: принятые запросы.
     */
    public String output()
        throws IOException
    {
        // Reads the whole log on each call, so the text holds every request since the stub
        // started.
        return Files.readString( log );
    }

    @Override
    public void close()
    {
        process.destroy();
    }
}
