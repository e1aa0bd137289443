// Stands in for the component download server of ru.seltevo.bgbilling.kernel.module.server.service.ModuleServiceImpl:
// GET /download/<version>/sets/<set>/<file> serves <folder>/<version>/sets/<set>/<file>; where that folder has no
// files.dat, one is made from its archives <name>[_<build>].zip ("name:<name>\tzipName:<file>\ttype:module").
// Start: java stubs/ComponentServerStub.java [port] [folder]   (default 8096 stubs/components), with
//   component.download.url=http://127.0.0.1:8096/download/

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ComponentServerStub
{
    public static void main( String[] args )
        throws Exception
    {
        int port = args.length > 0 ? Integer.parseInt( args[0] ) : 8096;
        Path root = Paths.get( args.length > 1 ? args[1] : "stubs/components" ).toAbsolutePath().normalize();
        HttpServer server = HttpServer.create( new InetSocketAddress( "127.0.0.1", port ), 0 );
        server.createContext( "/download/", ex -> {
            Path path = root.resolve( ex.getRequestURI().getPath().substring( "/download/".length() ) ).normalize();
            byte[] body = null;
            if( path.startsWith( root ) && Files.isRegularFile( path ) )
            {
                body = Files.readAllBytes( path );
            }
            else if( path.startsWith( root ) && path.getFileName().toString().equals( "files.dat" ) && Files.isDirectory( path.getParent() ) )
            {
                body = filesDat( path.getParent() ).getBytes( StandardCharsets.UTF_8 );
            }
            System.out.println( ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + ( body == null ? "404" : body.length + " bytes" ) );
            if( body == null )
            {
                ex.sendResponseHeaders( 404, -1 );
            }
            else
            {
                ex.getResponseHeaders().add( "Content-Type", path.toString().endsWith( ".zip" ) ? "application/zip" : "text/plain; charset=UTF-8" );
                ex.sendResponseHeaders( 200, body.length );
                ex.getResponseBody().write( body );
            }
            ex.close();
        } );
        server.start();
        System.out.println( "component download stand-in on 127.0.0.1:" + port + ", folder " + root );
    }

    private static String filesDat( Path dir )
        throws IOException
    {
        try( Stream<Path> files = Files.list( dir ) )
        {
            return files.map( f -> f.getFileName().toString() ).filter( f -> f.endsWith( ".zip" ) ).sorted()
                .map( f -> "name:" + f.replaceAll( "(_\\d+)?\\.zip$", "" ) + "\tzipName:" + f + "\ttype:module" )
                .collect( Collectors.joining( "\n", "", "\n" ) );
        }
    }
}
