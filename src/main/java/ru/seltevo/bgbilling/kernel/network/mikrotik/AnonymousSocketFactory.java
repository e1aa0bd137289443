/*
 * Produces TLS sockets restricted to anonymous cipher suites, so a connection can be set up with a
 * peer that presents no certificate. getDefault builds a fresh TLS 1.2 context with default key
 * managers, trust managers and randomness, and wraps its socket factory. Every createSocket
 * overload delegates to that factory and then passes the socket through anonymous.
 */
package ru.seltevo.bgbilling.kernel.network.mikrotik;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Сокеты TLS с анонимными наборами шифров (API-SSL роутера без сертификата).
 */
public class AnonymousSocketFactory
    extends SocketFactory
{
    private final SSLSocketFactory factory;

    private AnonymousSocketFactory( SSLSocketFactory factory )
    {
        this.factory = factory;
    }

    public static SocketFactory getDefault()
    {
        try
        {
            SSLContext context = SSLContext.getInstance( "TLSv1.2" );
            context.init( null, null, null );
            return new AnonymousSocketFactory( context.getSocketFactory() );
        }
        catch( GeneralSecurityException e )
        {
            // getDefault declares no checked exception, so a missing protocol or a failed context
            // setup is rethrown unchecked.
            throw new IllegalStateException( e );
        }
    }

    private Socket anonymous( Socket socket )
    {
        // The cast holds because sockets from an SSLContext's factory are SSLSockets.
        SSLSocket sslSocket = (SSLSocket)socket;
        // The enabled suites become the subset of supported names that contain _anon_; if the JDK
        // supports none, the enabled list is empty and no handshake can complete.
        sslSocket.setEnabledCipherSuites( Arrays.stream( sslSocket.getSupportedCipherSuites() )
            .filter( suite -> suite.contains( "_anon_" ) ).toArray( String[]::new ) );
        return sslSocket;
    }

    @Override
    public Socket createSocket()
        throws IOException
    {
        return anonymous( factory.createSocket() );
    }

    @Override
    public Socket createSocket( String host, int port )
        throws IOException
    {
        return anonymous( factory.createSocket( host, port ) );
    }

    @Override
    public Socket createSocket( String host, int port, InetAddress localHost, int localPort )
        throws IOException
    {
        return anonymous( factory.createSocket( host, port, localHost, localPort ) );
    }

    @Override
    public Socket createSocket( InetAddress host, int port )
        throws IOException
    {
        return anonymous( factory.createSocket( host, port ) );
    }

    @Override
    public Socket createSocket( InetAddress address, int port, InetAddress localAddress, int localPort )
        throws IOException
    {
        return anonymous( factory.createSocket( address, port, localAddress, localPort ) );
    }
}
