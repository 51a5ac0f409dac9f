package standin;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in DNS server for tests, on 127.0.0.1 port 53: answers A and AAAA questions from the
 * names it is given; other names get an answer with no records.
 */
public class DnsServer {
    private final Map<String, List<InetAddress>> names = new ConcurrentHashMap<>();
    private final DatagramSocket socket;

    public DnsServer() throws Exception {
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 53));
        Thread thread = new Thread(this::serve, "DnsServer");
        thread.setDaemon(true);
        thread.start();
    }

    public void add(String name, String address) throws Exception {
        names.computeIfAbsent(name.toLowerCase(), n -> new ArrayList<>()).add(InetAddress.getByName(address));
    }

    public void close() {
        socket.close();
    }

    private void serve() {
        byte[] buf = new byte[512];
        while (!socket.isClosed()) {
            try {
                DatagramPacket query = new DatagramPacket(buf, buf.length);
                socket.receive(query);
                byte[] reply = answer(ByteBuffer.wrap(buf, 0, query.getLength()));
                socket.send(new DatagramPacket(reply, reply.length, query.getSocketAddress()));
            } catch (Exception ignored) {
            }
        }
    }

    private byte[] answer(ByteBuffer in) {
        int id = in.getShort() & 0xffff;
        in.position(12);
        StringBuilder name = new StringBuilder();
        int length;
        while ((length = in.get()) != 0) {
            byte[] label = new byte[length];
            in.get(label);
            name.append(name.length() > 0 ? "." : "").append(new String(label));
        }
        int type = in.getShort() & 0xffff;
        in.getShort();
        int questionEnd = in.position();

        List<byte[]> records = new ArrayList<>();
        for (InetAddress address : names.getOrDefault(name.toString().toLowerCase(), new ArrayList<>())) {
            byte[] bytes = address.getAddress();
            if ((type == 1 && bytes.length == 4) || (type == 28 && bytes.length == 16)) records.add(bytes);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteBuffer header = ByteBuffer.allocate(12);
        header.putShort((short) id).putShort((short) 0x8180).putShort((short) 1).putShort((short) records.size());
        out.write(header.array(), 0, 12);
        out.write(in.array(), 12, questionEnd - 12);
        for (byte[] data : records) {
            ByteBuffer record = ByteBuffer.allocate(12 + data.length);
            // name as a pointer to the question, type, class IN, ttl 60, data
            record.putShort((short) 0xc00c).putShort((short) type).putShort((short) 1).putInt(60).putShort((short) data.length).put(data);
            out.write(record.array(), 0, record.capacity());
        }
        return out.toByteArray();
    }
}
