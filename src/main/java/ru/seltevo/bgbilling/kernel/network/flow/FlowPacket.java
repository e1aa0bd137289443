package ru.seltevo.bgbilling.kernel.network.flow;

import java.net.SocketAddress;
import java.nio.ByteBuffer;

/**
 * Принятая датаграмма NetFlow: адрес отправителя и данные пакета.
 */
public class FlowPacket
{
    private final SocketAddress clientAddress;
    private final ByteBuffer buffer;

    public FlowPacket( SocketAddress clientAddress, ByteBuffer buffer )
    {
        this.clientAddress = clientAddress;
        this.buffer = buffer;
    }

    public SocketAddress getClientAddress()
    {
        return clientAddress;
    }

    /**
     * Данные пакета с позиции 0; буфер общий с приёмником.
     */
    public ByteBuffer getBuffer()
    {
        return buffer;
    }

    /**
     * Версия NetFlow из заголовка пакета.
     */
    public int getVersion()
    {
        // Absolute read of the first two bytes in the buffer's byte order, so the position is
        // unchanged; the mask makes the value unsigned, e.g. -1 becomes 65535.
        return buffer.getShort( 0 ) & 0xFFFF;
    }
}
