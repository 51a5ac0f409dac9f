package opt.selector;

import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import opt.packet.ReceivedPacket;
import opt.packet.SendPacket;

/**
 * Stand-in for the maker's network library (opt.*), which is not served. One TCP connection
 * served by {@link OmSelector}: it connects to {@link #connectIp}:{@link #connectPort}, hands
 * what it reads to {@link #processData}, writes what {@link #addDataForSending} queued, and
 * calls {@link #close} when the peer closes or the connection fails.
 */
public abstract class OmInterface {
    private static final AtomicInteger ids = new AtomicInteger();

    protected final boolean isServer;
    private final int id = ids.incrementAndGet();
    private final int specialMeaning;

    public String connectIp;
    public int connectPort;

    /** Seconds without data before receiveTimeout is called; 0 for never. */
    int receiveTimeoutSeconds;
    /** Milliseconds a connect may take before the interface is closed. */
    int socketCloseTimeout = 10000;
    long lastActivity = System.currentTimeMillis();

    SocketChannel channel;
    final Queue<SendPacket> pending = new ConcurrentLinkedQueue<>();
    volatile boolean closed;

    public OmInterface(boolean isServer, int specialMeaning) {
        this.isServer = isServer;
        this.specialMeaning = specialMeaning;
    }

    public int getId() {
        return id;
    }

    public int getSpecialMeaning() {
        return specialMeaning;
    }

    public void setConnectIpPort(String ip, int port) {
        connectIp = ip;
        connectPort = port;
    }

    public void setReceiveTimeout(int seconds) {
        receiveTimeoutSeconds = seconds;
    }

    public void setSocketCloseTimeout(int milliseconds) {
        socketCloseTimeout = milliseconds;
    }

    public void addDataForSending(SendPacket packet) {
        pending.add(packet);
        OmSelector.wakeup();
    }

    public abstract void processData(ReceivedPacket src);

    public abstract void sendData(byte[] src, int offset, int length);

    public abstract void sendData(SendPacket sendPacket);

    public abstract void receiveTimeout();

    public abstract void socketConnected();

    /**
     * Closes the connection and drops what was still queued.
     */
    public void close() {
        closed = true;
        pending.clear();
        if (channel != null) {
            try {
                channel.close();
            } catch (IOException ignored) {
            }
        }
    }
}
