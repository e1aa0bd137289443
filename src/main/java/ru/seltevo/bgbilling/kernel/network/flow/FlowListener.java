/*
 * Receives UDP datagrams in a selector loop and passes them to a subclass in batches through
 * flush. init must run before run or startListener, which otherwise throw IllegalStateException,
 * and startListener runs the loop on its own thread. Each datagram is kept as a slice of a shared
 * large buffer, so packets in one batch share memory without copying. A batch is flushed when it
 * reaches 100 packets or when a 10 ms select finds nothing ready.
 */
package ru.seltevo.bgbilling.kernel.network.flow;

import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.Channel;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.common.io.DatagramChannelListener;
import ru.seltevo.common.logging.BGNestedContext;

public abstract class FlowListener extends DatagramChannelListener {
    private static final Logger log = LogManager.getLogger();

    /**
     * Requested OS receive buffer size in bytes; a value of 1024 or less leaves the socket's size
     * as it is.
     */
    private final int socketRCVBUF;
    /**
     * Pushed onto BGNestedContext at the start of run, so log lines from the listener thread carry
     * it; null skips the push.
     */
    private final String nestedContext;

    public FlowListener(String host, int port, int byteBufferCapacity, final int socketRCVBUF, final String nestedContext) {
        super(host, port, byteBufferCapacity, 0);
        this.socketRCVBUF = socketRCVBUF;
        this.nestedContext = nestedContext;
    }

    public FlowListener(int port, int byteBufferCapacity, final int socketRCVBUF, final String nestedContext) {
        super(port, byteBufferCapacity);
        this.socketRCVBUF = socketRCVBUF;
        this.nestedContext = nestedContext;
    }

    @Override
    public void init() {
        try {
            // The receive buffer is set before super.init and broadcast is turned off after it; a
            // SocketException from any of these steps becomes a RuntimeException that names the
            // port.
            if (socketRCVBUF > 1024) {
                super.channel.socket().setReceiveBufferSize(socketRCVBUF);
            }

            super.init();

            super.channel.socket().setBroadcast(false);

        } catch (SocketException e) {
            throw new RuntimeException("Error init SocketListener on port=" + super.port, e);
        }
    }

    /**
     * Cleared after the first OutOfMemoryError from allocateDirect; from then on every replacement
     * buffer is a heap buffer.
     */
    private volatile boolean directMemory = true;
    @Override
    public void run() {
        if(nestedContext != null) {
            BGNestedContext.push(nestedContext);
        }

        if (!inited) {
            throw new IllegalStateException("ChannelListener not inited");
        }

        // Packets waiting for flush. After each flush a new list replaces it rather than clearing
        // it, because flush was handed this same list.
        ArrayList<FlowPacket> packetList = new ArrayList<>(100);

        for (;;) {
            try {
                int n = selector.select(10L);
                // Zero ready keys means the 10 ms wait ran out, so a partial batch is flushed now
                // instead of waiting for 100 packets.
                if (n <= 0) {
                    if (packetList.size() > 0) {
                        flush(System.currentTimeMillis(), packetList);
                        packetList = new ArrayList<>(100);
                    }
                    continue;
                }

                Set<SelectionKey> keys = selector.selectedKeys();
                for (Iterator<SelectionKey> iter = keys.iterator(); iter.hasNext();) {
                    SelectionKey key = iter.next();
                    // Selected keys stay in the set until removed, so without this the same key
                    // would be handled again on the next round.
                    iter.remove();

                    Channel c = key.channel();
                    if (key.isReadable() && c == channel) {
                        // When fewer than maxPacketSize bytes remain, a new buffer is allocated
                        // instead of rewinding the old one, because earlier slices still point
                        // into it. For example, with capacity 65536 and position 64600 only 936
                        // bytes remain, so a maxPacketSize of 1500 triggers a new buffer.
                        if (directByteBuffer.capacity() - directByteBuffer.position() < maxPacketSize) {
                            if(directMemory){
                                try{
                                    directByteBuffer = ByteBuffer.allocateDirect(byteBufferCapacity);
                                } catch (OutOfMemoryError oom){
                                    directMemory = false;
                                    log.error(oom.getMessage(), oom);
                                    directByteBuffer = ByteBuffer.allocate(byteBufferCapacity);
                                }
                            } else {
                                directByteBuffer = ByteBuffer.allocate(byteBufferCapacity);
                            }
                        }
                        // mark records where this datagram starts. If no datagram is waiting,
                        // receive returns null and the position stays where it was.
                        directByteBuffer.mark();
                        SocketAddress clientAddress = channel.receive(directByteBuffer);
                        if (clientAddress != null) {
                            // Limit moves to the end of the datagram and position goes back to the
                            // mark, so slice covers exactly its bytes. For example, a start of
                            // 2000 with 300 bytes read gives a 300-byte view over 2000..2300.
                            directByteBuffer.limit(directByteBuffer.position());
                            directByteBuffer.reset();

                            ByteBuffer packetBuffer = directByteBuffer.slice();

                            // Position moves past the datagram and limit returns to capacity, so
                            // the next receive appends after it.
                            directByteBuffer.position(directByteBuffer.limit());
                            directByteBuffer.limit(directByteBuffer.capacity());

                            packetList.add(new FlowPacket(clientAddress, packetBuffer));
                        }
                    }
                }

                // Only this channel's key is handled, so each round adds at most one packet and
                // the batch is flushed at exactly 100.
                if (packetList.size() >= 100) {
                    flush(System.currentTimeMillis(), packetList);
                    packetList = new ArrayList<>(100);
                }

            } catch (ClosedSelectorException e) {
                // A closed selector is the only way out of the loop; any other exception is logged
                // and receiving goes on.
                log.info(this.getClass().getSimpleName() + " shutdown.");
                break;
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * Called on the listener thread with the flush time in milliseconds and a non-empty batch; the
     * listener does not touch that list afterwards.
     */
    public abstract void flush(long time, List<FlowPacket> packets);

    public Thread startListener() {
        if (!inited) {
            throw new IllegalStateException("ChannelListener not inited");
        }
        // The thread takes the concrete subclass's simple name and is already started when
        // returned.
        Thread result = new Thread(this, this.getClass().getSimpleName());
        result.start();
        return result;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append(super.toString()).append(' ').append('[');
        toString(result);
        result.append(']');
        return result.toString();
    }

    /**
     * Appends the socket receive buffer size and the buffer capacity with a space as the grouping
     * separator, so 212992 becomes 212 992. If the socket size cannot be read, the error is logged
     * and that value is left out.
     */
    protected void toString(StringBuilder result) {
        DecimalFormat df = new DecimalFormat("###,###,###,###");
        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        dfs.setGroupingSeparator(' ');
        df.setDecimalFormatSymbols(dfs);

        result.append("recv_socket_buf_size: ");
        try {
            result.append(df.format(channel.socket().getReceiveBufferSize()));
        } catch (SocketException e) {
            log.error(e.getMessage(), e);
        }
        result.append("; recv_buf_size: ").append(df.format(byteBufferCapacity));
    }
}
