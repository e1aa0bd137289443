/*
 * listen binds a UDP channel and starts a daemon thread that reads each datagram into a 4096-byte
 * buffer and hands it to the executor as a new worker. Each worker parses the request, looks up
 * the NAS through the processor, checks Message-Authenticator with the NAS secret and decrypts the
 * password. It then dispatches Access-Request (1) to accessRequest and Accounting-Request (4) to
 * accountingRequest with a fresh ConnectionSet, committed after a normal return and closed in
 * finally. The processor can read and set radiusSession, accessCode and skip on the worker. If
 * skip is set or the response code stays 0, no reply is sent.
 */
package ru.seltevo.bgbilling.kernel.network.radius;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.Date;
import java.util.concurrent.ExecutorService;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.network.radius.nas.Nas;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.sql.ConnectionSet;

/**
 * Обработка одного запроса RADIUS: разбор, поиск NAS, проверка Message-Authenticator,
 * расшифровка пароля, обработка процессором и отправка ответа. listen() принимает запросы на
 * сокете и отдаёт каждый своему worker'у.
 */
public class RadiusListenerWorker<N extends Nas<?, ?, ?>>
    extends BGLogger
    implements Runnable
{
    private final RadiusProcessor<?, N, ?> processor;
    private final Setup setup;
    private final DatagramChannel channel;
    private final SocketAddress clientAddress;
    /**
     * Holds the datagram bytes from position 0 to the datagram length. Parsed attributes are
     * slices of this buffer.
     */
    private final ByteBuffer data;

    /** сессия доступа, к которой относится запрос */
    public RadiusSession<N, ?> radiusSession;
    /** код результата аутентификации, 0 - успешно */
    public int accessCode;
    private boolean skip;

    public RadiusListenerWorker( RadiusProcessor<?, N, ?> processor, Setup setup, DatagramChannel channel, SocketAddress clientAddress, ByteBuffer data )
    {
        this.processor = processor;
        this.setup = setup;
        this.channel = channel;
        this.clientAddress = clientAddress;
        this.data = data;
    }

    public boolean isSkip()
    {
        return skip;
    }

    /**
     * Не обрабатывать запрос дальше и не отвечать на него.
     */
    public void setSkip( boolean skip )
    {
        this.skip = skip;
    }

    public SocketAddress getClientAddress()
    {
        return clientAddress;
    }

    @Override
    @SuppressWarnings( { "unchecked", "rawtypes" } )
    public void run()
    {
        try
        {
            // mark/reset returns the buffer to the packet start after parsing, because
            // checkMessageAuthenticator is given the same raw buffer.
            data.mark();
            RadiusPacket request = RadiusPacket.parse( data );
            data.reset();

            N nas = processor.getNas( clientAddress, request );
            if( nas == null )
            {
                getLogger().warn( "Unknown NAS " + clientAddress + ", request ignored" );
                return;
            }
            byte[] secret = nas.getSecret();
            // A zero result drops the request without a reply.
            if( RadiusUtils.checkMessageAuthenticator( request, data, secret ) == 0 )
            {
                return;
            }
            RadiusUtils.decryptPassword( request, secret );
            if( getLogger().isDebugEnabled() )
            {
                getLogger().debug( "Request from " + clientAddress + ": " + request );
            }

            // The response carries the request's identifier and authenticator, with code 0 until
            // the processor sets it.
            RadiusPacket response = request.newResponse();
            ConnectionSet connectionSet = ConnectionSet.newInstance( setup, false );
            try
            {
                switch( request.getCode() )
                {
                    case 1:
                        ((RadiusProcessor)processor).accessRequest( this, nas, 0, request, response, connectionSet );
                        if( response.getCode() == 0 )
                        {
                            // not accepted by the processor: Access-Reject
                            response.setCode( (byte)3 );
                        }
                        break;
                    case 4:
                        ((RadiusProcessor)processor).accountingRequest( this, nas, request, response, connectionSet, new Date() );
                        break;
                    // Other codes return inside the try, so finally still closes the ConnectionSet
                    // but nothing is committed.
                    default:
                        getLogger().warn( "Unsupported RADIUS code " + request.getCode() + " from " + clientAddress );
                        return;
                }
                // Reached only when the processor returns normally. An exception skips the commit,
                // closes the set and goes to the outer catch.
                connectionSet.commit();
            }
            finally
            {
                connectionSet.close();
            }

            // An accounting request whose response code stays 0 also gets no reply.
            if( skip || response.getCode() == 0 )
            {
                return;
            }
            // 4096 bytes is the RADIUS maximum packet size, so a response within the protocol
            // limit fits.
            ByteBuffer out = ByteBuffer.allocate( 4096 );
            response.write( out, secret );
            out.flip();
            channel.send( out, clientAddress );
        }
        catch( Exception ex )
        {
            // Any failure, including a malformed packet from parse, is logged and the request gets
            // no reply.
            getLogger().error( "Error processing RADIUS request from " + clientAddress, ex );
        }
    }

    /**
     * Принимает запросы на address и обрабатывает их в executor, пока канал открыт.
     */
    public static <N extends Nas<?, ?, ?>> DatagramChannel listen( RadiusProcessor<?, N, ?> processor, Setup setup, InetSocketAddress address, ExecutorService executor )
        throws java.io.IOException
    {
        DatagramChannel channel = DatagramChannel.open().bind( address );
        // The receive loop runs on its own thread, and each datagram is processed on the executor.
        Thread thread = new Thread( () -> {
            while( channel.isOpen() )
            {
                try
                {
                    // A new buffer for each datagram, because each worker keeps its buffer and
                    // parsed attributes slice it.
                    ByteBuffer buffer = ByteBuffer.allocate( 4096 );
                    // receive blocks until a datagram arrives. DatagramChannel drops any bytes
                    // that do not fit the buffer.
                    SocketAddress client = channel.receive( buffer );
                    buffer.flip();
                    executor.execute( new RadiusListenerWorker<>( processor, setup, channel, client, buffer ) );
                }
                catch( java.nio.channels.ClosedChannelException ex )
                {
                    // Closing the channel returned to the caller ends the loop.
                    break;
                }
                catch( Exception ex )
                {
                    BGLogger.error( ex );
                }
            }
        }, "radius-listener-" + address.getPort() );
        // A daemon thread, so the listener does not keep the JVM alive.
        thread.setDaemon( true );
        thread.start();
        return channel;
    }
}
