package opt.selector;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import opt.log.OmLogger;
import opt.packet.ReceivedPacket;
import opt.packet.SendPacket;

/**
 * Stand-in for the maker's network library (opt.*), which is not served. One NIO selector thread
 * that connects, reads and writes for every registered {@link OmInterface}.
 */
public class OmSelector {
    private static Selector selector;
    private static final Queue<OmInterface> requests = new ConcurrentLinkedQueue<>();

    /**
     * Connects the open channel to the interface's connect address and serves it from then on.
     */
    public static synchronized void registerRequest(SocketChannel channel, OmInterface iface) {
        iface.channel = channel;
        requests.add(iface);
        if (selector == null) {
            try {
                selector = Selector.open();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            Thread thread = new Thread(OmSelector::run, "OmSelector");
            thread.setDaemon(true);
            thread.start();
        }
        selector.wakeup();
    }

    static synchronized void wakeup() {
        if (selector != null) selector.wakeup();
    }

    private static void run() {
        ByteBuffer readBuffer = ByteBuffer.allocate(65536);
        while (true) {
            try {
                selector.select(500);
                OmInterface iface;
                while ((iface = requests.poll()) != null) {
                    connect(iface);
                }
                for (Iterator<SelectionKey> it = selector.selectedKeys().iterator(); it.hasNext(); ) {
                    SelectionKey key = it.next();
                    it.remove();
                    serve(key, (OmInterface) key.attachment(), readBuffer);
                }
                long now = System.currentTimeMillis();
                for (SelectionKey key : selector.keys()) {
                    if (!key.isValid()) continue;
                    OmInterface i = (OmInterface) key.attachment();
                    boolean connected = i.channel.isConnected();
                    if (!connected && now - i.lastActivity > i.socketCloseTimeout) {
                        closeInterface(key, i);
                    } else if (connected && i.receiveTimeoutSeconds > 0 && now - i.lastActivity > i.receiveTimeoutSeconds * 1000L) {
                        i.lastActivity = now;
                        i.receiveTimeout();
                    } else if (connected && !i.pending.isEmpty()) {
                        key.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
                    }
                }
            } catch (Exception e) {
                OmLogger.logger.debug("OmSelector", "selector loop: " + e);
            }
        }
    }

    private static void connect(OmInterface iface) {
        try {
            iface.channel.configureBlocking(false);
            iface.lastActivity = System.currentTimeMillis();
            SelectionKey key = iface.channel.register(selector, SelectionKey.OP_CONNECT, iface);
            if (iface.channel.connect(new InetSocketAddress(iface.connectIp, iface.connectPort))) {
                connected(key, iface);
            }
        } catch (IOException e) {
            OmLogger.logger.warn("Connect to [" + iface.connectIp + ":" + iface.connectPort + "] failed: " + e);
            iface.close();
        }
    }

    private static void connected(SelectionKey key, OmInterface iface) {
        iface.lastActivity = System.currentTimeMillis();
        key.interestOps(SelectionKey.OP_READ);
        iface.socketConnected();
    }

    private static void serve(SelectionKey key, OmInterface iface, ByteBuffer readBuffer) {
        try {
            if (key.isConnectable() && iface.channel.finishConnect()) {
                connected(key, iface);
            }
            if (key.isValid() && key.isReadable()) {
                readBuffer.clear();
                int n = iface.channel.read(readBuffer);
                if (n < 0) {
                    closeInterface(key, iface);
                    return;
                }
                iface.lastActivity = System.currentTimeMillis();
                byte[] data = new byte[readBuffer.capacity()];
                System.arraycopy(readBuffer.array(), 0, data, 0, n);
                iface.processData(new ReceivedPacket(data, n, iface.channel.getRemoteAddress()));
            }
            if (key.isValid() && key.isWritable()) {
                SendPacket packet;
                while ((packet = iface.pending.peek()) != null) {
                    ByteBuffer out = ByteBuffer.wrap(packet.buffer, packet.bufferOffset, packet.length());
                    int written = iface.channel.write(out);
                    packet.bufferOffset += written;
                    if (packet.length() > 0) return;
                    iface.pending.poll();
                }
                key.interestOps(SelectionKey.OP_READ);
            }
        } catch (IOException e) {
            closeInterface(key, iface);
        }
    }

    private static void closeInterface(SelectionKey key, OmInterface iface) {
        key.cancel();
        if (!iface.closed) iface.close();
    }
}
