package ru.seltevo.common.io;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;

/**
 * Основа приёмника UDP-пакетов на неблокирующем канале: канал открывается в конструкторе,
 * привязывается к адресу и регистрируется в селекторе в {@link #init()}; приём - в {@link #run()} наследника.
 */
public abstract class DatagramChannelListener
    implements Runnable
{
    /** наибольший размер UDP-пакета */
    private static final int MAX_PACKET_SIZE_DEFAULT = 65535;

    protected final String host;

    protected final int port;

    protected final int byteBufferCapacity;

    /** в буфере должно оставаться не меньше места, иначе он заменяется новым */
    protected final int maxPacketSize;

    protected final DatagramChannel channel;

    protected Selector selector;

    protected ByteBuffer directByteBuffer;

    protected volatile boolean inited = false;

    /**
     * @param host адрес, на котором слушать (null или пустой - все адреса)
     * @param maxPacketSize наибольший размер пакета, 0 - 65535
     */
    public DatagramChannelListener( String host, int port, int byteBufferCapacity, int maxPacketSize )
    {
        this.host = host;
        this.port = port;
        // Zero or a negative size falls back to the default of 65535.
        this.maxPacketSize = maxPacketSize > 0 ? maxPacketSize : MAX_PACKET_SIZE_DEFAULT;
        // The buffer is never smaller than one packet: capacity 1024 with the default size becomes
        // 65535.
        this.byteBufferCapacity = Math.max( byteBufferCapacity, this.maxPacketSize );
        try
        {
            // Opened but not bound here; binding waits for init(). A failure surfaces from the
            // constructor as an unchecked exception.
            this.channel = DatagramChannel.open();
        }
        catch( IOException ex )
        {
            throw new RuntimeException( "Error open datagram channel on port=" + port, ex );
        }
    }

    public DatagramChannelListener( int port, int byteBufferCapacity )
    {
        this( null, port, byteBufferCapacity, 0 );
    }

    public void init()
    {
        try
        {
            // A null or empty host binds the wildcard address, so all local interfaces are used.
            channel.socket().bind( host == null || host.isEmpty() ? new InetSocketAddress( port ) : new InetSocketAddress( host, port ) );
            // Non-blocking mode must be set before register, which throws
            // IllegalBlockingModeException for a blocking channel.
            channel.configureBlocking( false );
            selector = Selector.open();
            channel.register( selector, SelectionKey.OP_READ );
            directByteBuffer = ByteBuffer.allocateDirect( byteBufferCapacity );
            // Set last, so it becomes true only after every step succeeded; volatile makes it
            // visible to the receiving thread.
            inited = true;
        }
        catch( IOException ex )
        {
            throw new RuntimeException( "Error init DatagramChannelListener on port=" + port, ex );
        }
    }

    /**
     * Останавливает приём: закрывает селектор и канал.
     */
    public void close()
    {
        try
        {
            // The selector is null when init() was never called or failed before opening it.
            if( selector != null )
            {
                selector.close();
            }
            channel.close();
        }
        catch( IOException ex )
        {
            throw new RuntimeException( ex );
        }
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + " " + (host == null ? "*" : host) + ":" + port;
    }
}
