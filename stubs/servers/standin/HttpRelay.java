/*
 * Listens on a loopback port and serves each accepted connection with its own UDP socket. Incoming
 * bytes collect in a buffer until the end delimiter appears. The data after the start delimiter is
 * read as a 4-byte IPv4 address and a 2-byte big-endian port, and from byte 8 on it is sent by UDP
 * to that address. A daemon thread wraps each UDP reply in the header, start and end delimiter and
 * writes it back, under a lock on the output stream.
 */
package standin;

import com.nornenix.tech.Tunnel.Friend_HttpConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the tunnel's HTTP relay (which can't be had here), on this machine. Each message
 * on a connection is HTTP-wrapped as Friend_HttpConfig says; its data starts with the 8-byte
 * header (IPv4 address, port, protocol, action) and the rest goes by UDP to that address. UDP
 * answers come back on the same connection, HTTP-wrapped.
 */
public class HttpRelay {
    public final int port;
    public final List<Socket> connections = new CopyOnWriteArrayList<>();
    private final ServerSocket listener;
    private final byte[] header, start, end;

    public HttpRelay() throws IOException {
        Friend_HttpConfig config = new Friend_HttpConfig();
        header = config.getHttpHeader1().getBytes();
        start = config.getHttpHeader1StartDelimeter().getBytes();
        end = config.getHttpHeaderEndDelimeter().getBytes();
        listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        port = listener.getLocalPort();
        VpnEndpoint.acceptEach(listener, connections, this::serve);
    }

    private static int indexOf(byte[] data, int length, byte[] pattern, int from) {
        outer:
        for (int i = from; i + pattern.length <= length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private void serve(Socket socket) {
        try (Socket s = socket; DatagramSocket udp = new DatagramSocket()) {
            OutputStream out = s.getOutputStream();
            VpnEndpoint.daemon(() -> {
                byte[] buf = new byte[65535];
                while (!udp.isClosed()) {
                    try {
                        DatagramPacket answer = new DatagramPacket(buf, buf.length);
                        udp.receive(answer);
                        ByteArrayOutputStream wrapped = new ByteArrayOutputStream();
                        wrapped.write(header);
                        wrapped.write(start);
                        wrapped.write(buf, 0, answer.getLength());
                        wrapped.write(end);
                        synchronized (out) {
                            out.write(wrapped.toByteArray());
                            out.flush();
                        }
                    } catch (IOException e) {
                        return;
                    }
                }
            });
            InputStream in = s.getInputStream();
            byte[] buf = new byte[131072];
            int length = 0, n;
            while ((n = in.read(buf, length, buf.length - length)) > 0) {
                length += n;
                int endAt;
                while ((endAt = indexOf(buf, length, end, 0)) >= 0) {
                    int dataAt = indexOf(buf, endAt, start, 0) + start.length;
                    byte[] data = Arrays.copyOfRange(buf, dataAt, endAt);
                    InetAddress to = InetAddress.getByAddress(Arrays.copyOf(data, 4));
                    int toPort = ((data[4] & 0xff) << 8) | (data[5] & 0xff);
                    udp.send(new DatagramPacket(data, 8, data.length - 8, to, toPort));
                    int consumed = endAt + end.length;
                    System.arraycopy(buf, consumed, buf, 0, length - consumed);
                    length -= consumed;
                }
            }
        } catch (IOException ignored) {
        }
    }
}
