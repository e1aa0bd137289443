// Stands in for the licence server (setup key license.server.url, read by
// ru.seltevo.bgbilling.kernel.admin.license.server.bean.LicenseRemoteDao): refuses every request.
// Start: java stubs/LicenseServerStub.java [port]   (default 8099; license.server.url=http://127.0.0.1:8099/license)

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LicenseServerStub
{
    public static void main( String[] args )
        throws Exception
    {
        int port = args.length > 0 ? Integer.parseInt( args[0] ) : 8099;
        HttpServer server = HttpServer.create( new InetSocketAddress( "127.0.0.1", port ), 0 );
        server.createContext( "/", exchange -> {
            String message = "licence refused: no licence is issued for " + exchange.getRequestHeaders().getFirst( "name" );
            System.out.println( exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> 403 " + message );
            byte[] body = message.getBytes( StandardCharsets.UTF_8 );
            exchange.getResponseHeaders().add( "ErrorMessage", message );
            exchange.getResponseHeaders().add( "Content-Type", "text/plain; charset=UTF-8" );
            exchange.sendResponseHeaders( 403, body.length );
            exchange.getResponseBody().write( body );
            exchange.close();
        } );
        server.start();
        System.out.println( "licence server stand-in on 127.0.0.1:" + port );
    }
}
