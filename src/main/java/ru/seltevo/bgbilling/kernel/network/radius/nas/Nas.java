/*
 * Base for a module's NAS. It wraps the directory data and script and keeps the NAS's connections
 * in a concurrent map keyed by string. The constructor parses radius.forward from the NAS config
 * into socket addresses once. fanoutPacket sends the encoded packet to each of those addresses
 * from a temporary socket. Subclasses implement the start, stop and interim handling of
 * connections. They receive the worker, the request and response packets and the database
 * connection set.
 */
package ru.seltevo.bgbilling.kernel.network.radius.nas;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusListenerWorker;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusPacket;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.Utils;
import ru.seltevo.common.sql.ConnectionSet;

/**
 * NAS модуля: данные из справочника, его скрипт и соединения абонентов на нём. Модуль определяет,
 * что делают начало, окончание и промежуточный учёт соединения.
 * <p>
 * Настройки NAS: radius.forward=host:port[,host:port...] - куда пересылать копии пакетов;
 * mppe.addTypesAndPolicy=1 - добавлять к MS-CHAPv2 атрибуты MS-MPPE-Encryption-Policy и Types.
 *
 * @param <C> соединение
 * @param <D> данные NAS
 * @param <P> параметры сессии модуля
 */
public abstract class Nas<C extends NasConnection<?>, D extends NasDialup, P>
    extends BGLogger
{
    protected final D data;
    protected final NasScript script;
    /**
     * Concurrent, because requests are processed by workers on several executor threads.
     */
    protected final Map<String, C> connectionMap = new ConcurrentHashMap<>();
    private final List<InetSocketAddress> forwardAddresses = new ArrayList<>();

    protected Nas( D data )
    {
        this.data = data;
        this.script = new NasScript( data.getScript() );
        // Read only at construction, so a changed forward list takes effect only in a new Nas.
        for( String address : Utils.toList( getConfig().get( "radius.forward", "" ) ) )
        {
            String[] hostPort = address.trim().split( ":" );
            forwardAddresses.add( new InetSocketAddress( hostPort[0], hostPort.length > 1 ? Utils.parseInt( hostPort[1], 1813 ) : 1813 ) );
        }
    }

    public int getId()
    {
        return data.getId();
    }

    public D getData()
    {
        return data;
    }

    public Preferences getConfig()
    {
        // A missing config is replaced by an empty Preferences, so getConfig never returns null.
        return data.getConfig() != null ? data.getConfig() : new Preferences( "", "\r\n" );
    }

    public byte[] getSecret()
    {
        // The secret is encoded as UTF-8 bytes for the MD5 and HMAC computations.
        return Utils.maskNull( data.getSecret() ).getBytes( StandardCharsets.UTF_8 );
    }

    public NasScript getScript()
    {
        return script;
    }

    public boolean isMppeAddTypesAndPolicy()
    {
        return getConfig().getBoolean( "mppe.addTypesAndPolicy", false );
    }

    public Collection<C> connections()
    {
        return connectionMap.values();
    }

    /**
     * Отправляет копию пакета на адреса radius.forward с секретом этого NAS.
     */
    public void fanoutPacket( RadiusListenerWorker<?> req, RadiusPacket packet )
    {
        if( forwardAddresses.isEmpty() )
        {
            return;
        }
        try( DatagramSocket socket = new DatagramSocket() )
        {
            ByteBuffer bb = ByteBuffer.allocate( 4096 );
            // write recomputes authenticators with this NAS's secret. For codes 4, 40 and 43 it
            // also replaces packet.authenticator, so forwarding changes the packet.
            packet.write( bb, getSecret() );
            for( InetSocketAddress address : forwardAddresses )
            {
                // After write, bb.position() is the packet length and the array starts at offset
                // 0, so exactly the encoded bytes are sent.
                socket.send( new DatagramPacket( bb.array(), bb.position(), address ) );
            }
        }
        catch( Exception ex )
        {
            // An error stops sending to the remaining addresses and is only logged.
            getLogger().error( "Error forwarding packet from NAS " + getId(), ex );
        }
    }

    public abstract C startConnection( RadiusListenerWorker<?> req, RadiusPacket request, RadiusPacket response, ConnectionSet connectionSet, java.util.Date time );

    public abstract C stopConnection( RadiusListenerWorker<?> req, RadiusPacket request, RadiusPacket response, ConnectionSet connectionSet );

    public abstract C updateConnection( RadiusListenerWorker<?> req, RadiusPacket request, RadiusPacket response, ConnectionSet connectionSet );
}
