package opt.packet;

import java.net.SocketAddress;

/**
 * Stand-in for the maker's network library (opt.*), which is not served: data read from a
 * socket, with its length and sender.
 */
public class ReceivedPacket extends Packet {
    public int receivedLength;
    public SocketAddress remoteAddress;

    public ReceivedPacket(byte[] data, int length, SocketAddress remoteAddress) {
        super(data, 0, length);
        this.receivedLength = length;
        this.remoteAddress = remoteAddress;
    }
}
