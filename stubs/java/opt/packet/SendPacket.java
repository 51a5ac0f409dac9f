package opt.packet;

/**
 * Stand-in for the maker's network library (opt.*), which is not served: data queued for
 * sending, with the address it is meant for.
 */
public class SendPacket extends Packet {
    public String sendToIp;
    public int sendToPort;

    public SendPacket(int capacity) {
        super(capacity);
    }
}
