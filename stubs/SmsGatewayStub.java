// Stands in for the SMS gateways of ru.seltevo.bgbilling.kernel.network.sms: SmsAgent, SmsAero (v1 and v2) and
// SmsAssistent, each on its own path; every accepted message is numbered and printed.
// Start: java stubs/SmsGatewayStub.java [port]   (default 8098), with the setup keys
//   sender.sms.smsagent.url=http://127.0.0.1:8098/sms-agent/v2.0/
//   sender.sms.smsaero.url=http://127.0.0.1:8098/smsaero/send/
//   sender.sms.smsaero.v2.url=http://127.0.0.1:8098/smsaero/v2/sms/send
//   sender.sms.smsassistent.url=http://127.0.0.1:8098/smsassistent/

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class SmsGatewayStub
{
    private static final AtomicInteger lastId = new AtomicInteger();

    public static void main( String[] args )
        throws Exception
    {
        int port = args.length > 0 ? Integer.parseInt( args[0] ) : 8098;
        HttpServer server = HttpServer.create( new InetSocketAddress( "127.0.0.1", port ), 0 );

        // SmsAgent: GET ?login&pass&act=send&to=phone1,phone2[&from]&text; the caller logs the reply
        server.createContext( "/sms-agent/v2.0/", ex -> {
            Map<String, String> p = params( ex.getRequestURI().getRawQuery() );
            // Any non-blank login and pass are taken, whereas the real gateway checks them against
            // an account. The other three paths below likewise check only that credentials are
            // present or well formed.
            if( blank( p.get( "login" ) ) || blank( p.get( "pass" ) ) || !"send".equals( p.get( "act" ) ) || blank( p.get( "to" ) ) || blank( p.get( "text" ) ) )
            {
                reply( ex, 400, "{\"error\":\"login, pass, act=send, to and text are required\"}" );
                return;
            }
            StringBuilder ids = new StringBuilder();
            for( String phone : p.get( "to" ).split( "," ) )
            {
                ids.append( ids.length() > 0 ? "," : "" ).append( accept( "sms-agent", phone, p.get( "from" ), p.get( "text" ) ) );
            }
            reply( ex, 200, "{\"status\":\"ok\",\"ids\":[" + ids + "]}" );
        } );

        // SmsAero v1: GET ?user&password&to&text&from[&from2][&date]; the caller returns the reply text
        server.createContext( "/smsaero/send/", ex -> {
            Map<String, String> p = params( ex.getRequestURI().getRawQuery() );
            if( blank( p.get( "user" ) ) || blank( p.get( "password" ) ) || blank( p.get( "to" ) ) || blank( p.get( "text" ) ) )
            {
                reply( ex, 200, "empty field. reject" );
                return;
            }
            reply( ex, 200, accept( "smsaero", p.get( "to" ), p.get( "from" ), p.get( "text" ) ) + "=accepted" );
        } );

        // SmsAero v2: GET ?number&text&sign[&dateSend][&callbackUrl][&callbackFormat] with Basic authorization
        server.createContext( "/smsaero/v2/sms/send", ex -> {
            Map<String, String> p = params( ex.getRequestURI().getRawQuery() );
            String auth = ex.getRequestHeaders().getFirst( "Authorization" );
            String credentials = auth != null && auth.startsWith( "Basic " )
                ? new String( Base64.getDecoder().decode( auth.substring( 6 ).trim() ), StandardCharsets.UTF_8 ) : "";
            if( !credentials.contains( ":" ) || credentials.endsWith( ":" ) || credentials.startsWith( ":" ) )
            {
                reply( ex, 401, "{\"success\":false,\"data\":null,\"message\":\"Your request was made with invalid credentials.\"}" );
                return;
            }
            if( blank( p.get( "number" ) ) || blank( p.get( "text" ) ) || blank( p.get( "sign" ) ) )
            {
                reply( ex, 400, "{\"success\":false,\"data\":null,\"message\":\"number, text and sign are required\"}" );
                return;
            }
            int id = accept( "smsaero-v2", p.get( "number" ), p.get( "sign" ), p.get( "text" ) );
            reply( ex, 200, "{\"success\":true,\"data\":{\"id\":" + id + ",\"number\":\"" + json( p.get( "number" ) )
                + "\",\"text\":\"" + json( p.get( "text" ) ) + "\",\"sign\":\"" + json( p.get( "sign" ) ) + "\",\"status\":0}}" );
        } );

        // SmsAssistent: POST form user, password, recipient, message, sender, validity_period; the caller reads an integer
        server.createContext( "/smsassistent/", ex -> {
            Map<String, String> p = params( new String( ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8 ) );
            if( !"POST".equals( ex.getRequestMethod() ) || blank( p.get( "user" ) ) || blank( p.get( "password" ) ) )
            {
                reply( ex, 200, "-1" );
                return;
            }
            if( blank( p.get( "recipient" ) ) || blank( p.get( "message" ) ) )
            {
                reply( ex, 200, "-3" );
                return;
            }
            reply( ex, 200, String.valueOf( accept( "smsassistent", p.get( "recipient" ), p.get( "sender" ), p.get( "message" ) ) ) );
        } );

        server.start();
        System.out.println( "SMS gateway stand-in on 127.0.0.1:" + port );
    }

    private static int accept( String gateway, String phone, String from, String text )
    {
        int id = lastId.incrementAndGet();
        System.out.println( gateway + " #" + id + " to=" + phone + " from=" + from + " text=" + text );
        return id;
    }

    private static Map<String, String> params( String query )
    {
        Map<String, String> result = new HashMap<>();
        if( query != null )
        {
            for( String pair : query.split( "&" ) )
            {
                int pos = pair.indexOf( '=' );
                if( pos > 0 )
                {
                    result.put( URLDecoder.decode( pair.substring( 0, pos ), StandardCharsets.UTF_8 ),
                        URLDecoder.decode( pair.substring( pos + 1 ), StandardCharsets.UTF_8 ) );
                }
            }
        }
        return result;
    }

    private static boolean blank( String value )
    {
        return value == null || value.isBlank();
    }

    private static String json( String value )
    {
        return value.replace( "\\", "\\\\" ).replace( "\"", "\\\"" );
    }

    private static void reply( HttpExchange ex, int status, String text )
        throws IOException
    {
        byte[] body = text.getBytes( StandardCharsets.UTF_8 );
        ex.getResponseHeaders().add( "Content-Type", "text/plain; charset=UTF-8" );
        ex.sendResponseHeaders( status, body.length );
        ex.getResponseBody().write( body );
        ex.close();
    }
}
