package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.net.ssl.ExtendedSSLSession;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

/**
 * Stand-in for the VPN servers (which can't be had here), on this machine. It answers the line
 * protocol of the engine stand-ins: "HELLO name" with a PUSH_REPLY (OpenVPN), "LOGIN user pass"
 * with OK when they are the ones given to expectLogin, else FAIL (openconnect), and "PING" with
 * PONG. It listens by TLS, recording the SNI each connection presents, by plain TCP and by UDP.
 */
public class VpnEndpoint {
    public final int tlsPort, tcpPort, udpPort;
    public final List<String> sniSeen = new CopyOnWriteArrayList<>();
    private volatile String user, password;
    private final List<Socket> connections = new CopyOnWriteArrayList<>();
    private final ServerSocket tls, tcp;
    private final DatagramSocket udp;

    public VpnEndpoint() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        tls = StandInTls.serverContext().getServerSocketFactory().createServerSocket(0, 50, loopback);
        tcp = new ServerSocket(0, 50, loopback);
        udp = new DatagramSocket(0, loopback);
        tlsPort = tls.getLocalPort();
        tcpPort = tcp.getLocalPort();
        udpPort = udp.getLocalPort();
        acceptEach(tls, connections, this::serve);
        acceptEach(tcp, connections, this::serve);
        daemon(this::serveUdp);
    }

    public void expectLogin(String user, String password) {
        this.user = user;
        this.password = password;
    }

    /**
     * Closes the listeners and every open connection.
     */
    public void close() throws IOException {
        tls.close();
        tcp.close();
        udp.close();
        for (Socket socket : connections) socket.close();
    }

    static void daemon(Runnable task) {
        Thread thread = new Thread(task, "StandIn");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Serves each connection the listener accepts on its own thread, keeping it in open while it
     * lasts.
     */
    static void acceptEach(ServerSocket listener, List<Socket> open, Consumer<Socket> serve) {
        daemon(() -> {
            while (!listener.isClosed()) {
                try {
                    Socket socket = listener.accept();
                    open.add(socket);
                    daemon(() -> {
                        serve.accept(socket);
                        open.remove(socket);
                    });
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            if (s instanceof SSLSocket) {
                SSLSocket ssl = (SSLSocket) s;
                ssl.startHandshake();
                for (SNIServerName name : ((ExtendedSSLSession) ssl.getSession()).getRequestedServerNames()) {
                    sniSeen.add(((SNIHostName) name).getAsciiName());
                }
            }
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
            OutputStream out = s.getOutputStream();
            String line;
            while ((line = in.readLine()) != null) {
                out.write((answer(line) + "\n").getBytes());
                out.flush();
            }
        } catch (IOException ignored) {
        }
    }

    private void serveUdp() {
        byte[] buf = new byte[2048];
        while (!udp.isClosed()) {
            try {
                DatagramPacket request = new DatagramPacket(buf, buf.length);
                udp.receive(request);
                byte[] reply = answer(new String(buf, 0, request.getLength()).trim()).getBytes();
                udp.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
            } catch (IOException ignored) {
            }
        }
    }

    String answer(String line) {
        String[] words = line.split(" ");
        switch (words[0]) {
            case "HELLO":
                return "PUSH_REPLY ifconfig 10.8.0.2 255.255.255.0";
            case "LOGIN":
                return words.length == 3 && words[1].equals(user) && words[2].equals(password) ? "OK" : "FAIL";
            case "PING":
                return "PONG";
            default:
                return "ERROR unknown command";
        }
    }
}
