// Stands in for a MikroTik router's API service (RouterOS API on TCP, used by
// ru.seltevo.bgbilling.kernel.network.mikrotik.MikrotikApiSession): /login, and add, print (with ?name=value
// queries), set and remove on any menu path, kept in memory.
// Start: java stubs/MikrotikStub.java [port] [user] [password]   (default 8728 admin admin)

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class MikrotikStub
{
    private static final Map<String, Map<String, Map<String, String>>> menus = new ConcurrentHashMap<>();
    private static final AtomicInteger lastId = new AtomicInteger();

    public static void main( String[] args )
        throws Exception
    {
        int port = args.length > 0 ? Integer.parseInt( args[0] ) : 8728;
        String user = args.length > 1 ? args[1] : "admin";
        String password = args.length > 2 ? args[2] : "admin";
        try( ServerSocket server = new ServerSocket( port, 50, InetAddress.getByName( "127.0.0.1" ) ) )
        {
            System.out.println( "MikroTik API stand-in on 127.0.0.1:" + port );
            while( true )
            {
                Socket socket = server.accept();
                Thread thread = new Thread( () -> serve( socket, user, password ) );
                thread.setDaemon( true );
                thread.start();
            }
        }
    }

    private static void serve( Socket socket, String user, String password )
    {
        boolean loggedIn = false;
        try( socket; DataInputStream in = new DataInputStream( socket.getInputStream() ); OutputStream out = socket.getOutputStream() )
        {
            while( true )
            {
                List<String> words = readSentence( in );
                if( words.isEmpty() )
                {
                    continue;
                }
                String command = words.get( 0 );
                String tag = null;
                Map<String, String> attrs = new LinkedHashMap<>();
                Map<String, String> queries = new LinkedHashMap<>();
                for( String word : words.subList( 1, words.size() ) )
                {
                    if( word.startsWith( ".tag=" ) )
                    {
                        tag = word.substring( 5 );
                    }
                    else if( word.startsWith( "=" ) )
                    {
                        int pos = word.indexOf( '=', 1 );
                        attrs.put( pos > 0 ? word.substring( 1, pos ) : word.substring( 1 ), pos > 0 ? word.substring( pos + 1 ) : "" );
                    }
                    else if( word.startsWith( "?" ) && word.indexOf( '=' ) > 1 )
                    {
                        queries.put( word.substring( 1, word.indexOf( '=' ) ), word.substring( word.indexOf( '=' ) + 1 ) );
                    }
                }
                System.out.println( "<<< " + words );
                if( command.equals( "/quit" ) )
                {
                    send( out, tag, "!fatal", "session terminated on request" );
                    return;
                }
                if( command.equals( "/login" ) )
                {
                    loggedIn = user.equals( attrs.get( "name" ) ) && password.equals( attrs.get( "password" ) );
                    if( !loggedIn )
                    {
                        send( out, tag, "!trap", "=message=invalid user name or password (6)" );
                    }
                    send( out, tag, "!done" );
                    continue;
                }
                if( !loggedIn )
                {
                    send( out, tag, "!trap", "=message=not logged in" );
                    send( out, tag, "!done" );
                    continue;
                }
                int pos = command.lastIndexOf( '/' );
                if( pos <= 0 )
                {
                    send( out, tag, "!trap", "=message=no such command prefix" );
                    send( out, tag, "!done" );
                    continue;
                }
                Map<String, Map<String, String>> items = menus.computeIfAbsent( command.substring( 0, pos ), k -> new LinkedHashMap<>() );
                synchronized( items )
                {
                    execute( out, tag, command.substring( pos + 1 ), items, attrs, queries );
                }
            }
        }
        catch( EOFException e )
        {
            // the client closed the connection
        }
        catch( IOException e )
        {
            System.out.println( "connection error: " + e );
        }
    }

    private static void execute( OutputStream out, String tag, String action, Map<String, Map<String, String>> items,
                                 Map<String, String> attrs, Map<String, String> queries )
        throws IOException
    {
        switch( action )
        {
            case "add" ->
            {
                String id = "*" + Integer.toHexString( lastId.incrementAndGet() ).toUpperCase();
                Map<String, String> item = new LinkedHashMap<>();
                item.put( ".id", id );
                item.putAll( attrs );
                items.put( id, item );
                send( out, tag, "!done", "=ret=" + id );
            }
            case "print" ->
            {
                for( Map<String, String> item : items.values() )
                {
                    // Every property of a matching item is returned and =.proplist= is ignored,
                    // whereas RouterOS limits each !re to the listed properties.
                    if( queries.entrySet().stream().allMatch( q -> q.getValue().equals( item.get( q.getKey() ) ) ) )
                    {
                        List<String> words = new ArrayList<>();
                        item.forEach( ( k, v ) -> words.add( "=" + k + "=" + v ) );
                        send( out, tag, "!re", words.toArray( new String[0] ) );
                    }
                }
                send( out, tag, "!done" );
            }
            case "set", "remove" ->
            {
                String ids = attrs.remove( ".id" );
                for( String id : ids == null ? new String[] { "" } : ids.split( "," ) )
                {
                    if( !items.containsKey( id ) )
                    {
                        send( out, tag, "!trap", "=message=no such item" );
                        send( out, tag, "!done" );
                        return;
                    }
                }
                for( String id : ids.split( "," ) )
                {
                    if( action.equals( "set" ) )
                    {
                        items.get( id ).putAll( attrs );
                    }
                    else
                    {
                        items.remove( id );
                    }
                }
                send( out, tag, "!done" );
            }
            default ->
            {
                send( out, tag, "!trap", "=message=no such command" );
                send( out, tag, "!done" );
            }
        }
    }

    private static List<String> readSentence( DataInputStream in )
        throws IOException
    {
        List<String> words = new ArrayList<>();
        while( true )
        {
            int length = readLength( in );
            if( length == 0 )
            {
                return words;
            }
            byte[] word = new byte[length];
            in.readFully( word );
            words.add( new String( word, StandardCharsets.UTF_8 ) );
        }
    }

    private static int readLength( DataInputStream in )
        throws IOException
    {
        int b = in.readUnsignedByte();
        if( ( b & 0x80 ) == 0 )
        {
            return b;
        }
        if( ( b & 0xC0 ) == 0x80 )
        {
            return ( ( b & 0x3F ) << 8 ) | in.readUnsignedByte();
        }
        if( ( b & 0xE0 ) == 0xC0 )
        {
            return ( ( b & 0x1F ) << 16 ) | in.readUnsignedShort();
        }
        if( ( b & 0xF0 ) == 0xE0 )
        {
            return ( ( b & 0x0F ) << 24 ) | ( in.readUnsignedShort() << 8 ) | in.readUnsignedByte();
        }
        return in.readInt();
    }

    private static void send( OutputStream out, String tag, String reply, String... words )
        throws IOException
    {
        List<String> sentence = new ArrayList<>( List.of( reply ) );
        sentence.addAll( List.of( words ) );
        if( tag != null )
        {
            sentence.add( ".tag=" + tag );
        }
        System.out.println( ">>> " + sentence );
        for( String word : sentence )
        {
            writeWord( out, word );
        }
        out.write( 0 );
        out.flush();
    }

    private static void writeWord( OutputStream out, String word )
        throws IOException
    {
        byte[] bytes = word.getBytes( StandardCharsets.UTF_8 );
        int length = bytes.length;
        if( length < 0x80 )
        {
            out.write( length );
        }
        else if( length < 0x4000 )
        {
            out.write( ( length >> 8 ) | 0x80 );
            out.write( length & 0xFF );
        }
        else if( length < 0x200000 )
        {
            out.write( ( length >> 16 ) | 0xC0 );
            out.write( ( length >> 8 ) & 0xFF );
            out.write( length & 0xFF );
        }
        else
        {
            out.write( ( length >> 24 ) | 0xE0 );
            out.write( ( length >> 16 ) & 0xFF );
            out.write( ( length >> 8 ) & 0xFF );
            out.write( length & 0xFF );
        }
        out.write( bytes );
    }
}
