// Stands in for the customer-data lookups of
// ru.seltevo.bgbilling.kernel.contract.api.server.bean.customer.parameter.provider: the DaData party suggestion
// (CustomerParameterProviderDaData) and the four-step search of the tax service (CustomerParameterProviderPB).
// Both answer from a file of companies keyed by INN (found by INN or OGRN).
// Start: java stubs/CustomerLookupStub.java [port] [file]   (default 8097 stubs/data/companies.properties), with
//   customer.provider.dadata.url=http://127.0.0.1:8097/dadata/suggestions/api/4_1/rs/suggest/party
//   customer.provider.pb.url=http://127.0.0.1:8097/pb

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CustomerLookupStub
{
    private static final Properties companies = new Properties();
    /** Search ids, tokens and request ids of the tax-service steps, each leading to the INN found. */
    private static final Map<String, String> steps = new ConcurrentHashMap<>();

    public static void main( String[] args )
        throws Exception
    {
        int port = args.length > 0 ? Integer.parseInt( args[0] ) : 8097;
        try( Reader reader = Files.newBufferedReader( Paths.get( args.length > 1 ? args[1] : "stubs/data/companies.properties" ), StandardCharsets.UTF_8 ) )
        {
            companies.load( reader );
        }
        HttpServer server = HttpServer.create( new InetSocketAddress( "127.0.0.1", port ), 0 );

        server.createContext( "/dadata/", ex -> {
            String auth = ex.getRequestHeaders().getFirst( "Authorization" );
            // Any non-blank token passes here, whereas DaData rejects keys it does not know.
            if( auth == null || !auth.startsWith( "Token " ) || auth.substring( 6 ).isBlank() )
            {
                reply( ex, 401, "{\"family\":\"CLIENT_ERROR\",\"reason\":\"Forbidden\",\"message\":\"Zero balance or API key is not valid\"}" );
                return;
            }
            // Only the query field is read: count and the other request fields are ignored, and at
            // most one suggestion comes back, matched only by INN or OGRN. DaData also matches
            // names and addresses and can return several suggestions, branches included.
            Matcher m = Pattern.compile( "\"query\"\\s*:\\s*\"([^\"]*)\"" ).matcher( body( ex ) );
            String inn = m.find() ? find( m.group( 1 ) ) : null;
            if( inn == null )
            {
                reply( ex, 200, "{\"suggestions\":[]}" );
                return;
            }
            long regDate;
            try
            {
                regDate = new SimpleDateFormat( "dd.MM.yyyy" ).parse( get( inn, "regDate" ) ).getTime();
            }
            catch( Exception e )
            {
                regDate = 0;
            }
            reply( ex, 200, "{\"suggestions\":[{\"value\":" + json( get( inn, "short" ) ) + ",\"data\":{"
                + "\"inn\":" + json( inn ) + ",\"kpp\":" + json( get( inn, "kpp" ) ) + ",\"ogrn\":" + json( get( inn, "ogrn" ) )
                + ",\"name\":{\"short_with_opf\":" + json( get( inn, "short" ) ) + ",\"full_with_opf\":" + json( get( inn, "full" ) ) + "}"
                + ",\"state\":{\"status\":" + json( "true".equals( get( inn, "active" ) ) ? "ACTIVE" : "LIQUIDATED" ) + ",\"registration_date\":" + regDate + "}"
                + ",\"address\":{\"value\":" + json( get( inn, "index" ) + ", " + get( inn, "address" ) ) + "}"
                + ",\"management\":{\"name\":" + json( get( inn, "manager" ) ) + ",\"post\":" + json( get( inn, "post" ) ) + "}}}]}" );
        } );

        server.createContext( "/pb/search-proc.json", ex -> {
            Map<String, String> p = form( body( ex ) );
            if( p.containsKey( "queryAll" ) )
            {
                // step 1: the search is registered under an id
                String id = UUID.randomUUID().toString();
                steps.put( id, String.valueOf( find( p.get( "queryAll" ) ) ) );
                reply( ex, 200, "{\"id\":" + json( id ) + "}" );
            }
            else if( "get-response".equals( p.get( "method" ) ) && steps.containsKey( p.get( "id" ) ) )
            {
                // step 2: the search result, a token per organisation found
                String inn = steps.remove( p.get( "id" ) );
                if( !companies.containsKey( inn + ".short" ) )
                {
                    reply( ex, 200, "{\"ul\":{\"data\":[],\"rowCount\":0}}" );
                    return;
                }
                String token = UUID.randomUUID().toString();
                steps.put( token, inn );
                reply( ex, 200, "{\"ul\":{\"data\":[{\"token\":" + json( token ) + ",\"inn\":" + json( inn ) + ",\"namec\":" + json( get( inn, "short" ) ) + "}],\"rowCount\":1}}" );
            }
            else
            {
                reply( ex, 400, "{\"ERROR\":\"unknown search request\"}" );
            }
        } );

        server.createContext( "/pb/company-proc.json", ex -> {
            Map<String, String> p = form( body( ex ) );
            if( "get-request".equals( p.get( "method" ) ) && steps.containsKey( p.get( "token" ) ) )
            {
                // step 3: a request for the organisation's record, with its own id and token
                String inn = steps.remove( p.get( "token" ) );
                String id = UUID.randomUUID().toString();
                String token = UUID.randomUUID().toString();
                steps.put( id + ":" + token, inn );
                reply( ex, 200, "{\"id\":" + json( id ) + ",\"token\":" + json( token ) + "}" );
            }
            else if( "get-response".equals( p.get( "method" ) ) && steps.containsKey( p.get( "id" ) + ":" + p.get( "token" ) ) )
            {
                // step 4: the record
                String inn = steps.remove( p.get( "id" ) + ":" + p.get( "token" ) );
                reply( ex, 200, "{\"vyp\":{\"ИНН\":" + json( inn ) + ",\"КПП\":" + json( get( inn, "kpp" ) ) + ",\"ОГРН\":" + json( get( inn, "ogrn" ) )
                    + ",\"НаимЮЛСокр\":" + json( get( inn, "short" ) ) + ",\"НаимЮЛПолн\":" + json( get( inn, "full" ) )
                    + ",\"ДатаРег\":" + json( get( inn, "regDate" ) ) + ",\"АдресРФ\":" + json( get( inn, "address" ) ) + ",\"index\":" + json( get( inn, "index" ) )
                    + ",\"sulst_name_ex\":" + json( "true".equals( get( inn, "active" ) ) ? "Действующая организация" : "Ликвидирована" )
                    + ",\"masruk\":[{\"name\":" + json( get( inn, "manager" ) ) + ",\"position\":" + json( get( inn, "post" ) ) + "}]}}" );
            }
            else
            {
                reply( ex, 400, "{\"ERROR\":\"unknown company request\"}" );
            }
        } );

        server.start();
        System.out.println( "customer-data lookup stand-in on 127.0.0.1:" + port + ", " + companies.size() + " values" );
    }

    /** The INN of the company with this INN or OGRN, or null. */
    private static String find( String innOrOgrn )
    {
        String query = innOrOgrn.trim();
        if( companies.containsKey( query + ".short" ) )
        {
            return query;
        }
        for( String key : companies.stringPropertyNames() )
        {
            if( key.endsWith( ".ogrn" ) && query.equals( companies.getProperty( key ) ) )
            {
                return key.substring( 0, key.length() - 5 );
            }
        }
        return null;
    }

    private static String get( String inn, String field )
    {
        return companies.getProperty( inn + "." + field, "" );
    }

    private static String body( HttpExchange ex )
        throws IOException
    {
        return new String( ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8 );
    }

    private static Map<String, String> form( String body )
    {
        Map<String, String> result = new HashMap<>();
        for( String pair : body.split( "&" ) )
        {
            int pos = pair.indexOf( '=' );
            if( pos > 0 )
            {
                result.put( pair.substring( 0, pos ), URLDecoder.decode( pair.substring( pos + 1 ), StandardCharsets.UTF_8 ) );
            }
        }
        return result;
    }

    private static String json( String value )
    {
        return "\"" + value.replace( "\\", "\\\\" ).replace( "\"", "\\\"" ) + "\"";
    }

    private static void reply( HttpExchange ex, int status, String text )
        throws IOException
    {
        System.out.println( ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status + " " + text );
        byte[] body = text.getBytes( StandardCharsets.UTF_8 );
        ex.getResponseHeaders().add( "Content-Type", "application/json; charset=UTF-8" );
        ex.sendResponseHeaders( status, body.length );
        ex.getResponseBody().write( body );
        ex.close();
    }
}
