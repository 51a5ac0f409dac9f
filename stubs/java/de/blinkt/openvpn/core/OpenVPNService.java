package de.blinkt.openvpn.core;

import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.IBinder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;

import de.blinkt.openvpn.VpnProfile;
import opt.log.OmLogger;

/**
 * Stand-in for the OpenVPN engine (a host program that can't be had here). Started with a
 * profile's UUID, it connects to the profile's remote (TCP, or UDP), greets it and waits for its
 * reply, moving VpnStatus from CONNECTING to CONNECTED; then it exchanges a ping each second and
 * reports the bytes moved. It opens no tun device. Stop or failure ends in NOPROCESS.
 */
public class OpenVPNService extends VpnService {
    public static final String START_SERVICE = "de.blinkt.openvpn.START_SERVICE";
    public static final String EXTRA_PROFILE_UUID = "de.blinkt.openvpn.profileUUID";
    private static final int TIMEOUT_MS = 10000;

    public interface Management {
        void stopVPN(boolean replaceConnection);
    }

    public class LocalBinder extends Binder {
        public OpenVPNService getService() {
            return OpenVPNService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    private volatile Connection connection;

    public Management getManagement() {
        return connection;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return START_SERVICE.equals(intent.getAction()) ? binder : super.onBind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        VpnProfile profile = ProfileManager.get(this, intent.getStringExtra(EXTRA_PROFILE_UUID));
        if (profile != null) {
            Connection previous = connection;
            connection = new Connection(profile);
            if (previous != null) previous.stopVPN(true);
            ProfileManager.setConnectedVpnProfile(this, profile);
            connection.start();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onRevoke() {
        Connection revoked = connection;
        connection = null;
        if (revoked != null) revoked.stopVPN(true);
        VpnStatus.updateState(VpnStatus.ConnectionStatus.REVOKED);
    }

    private class Connection extends Thread implements Management {
        private final VpnProfile profile;
        private volatile boolean stopped;
        private Socket tcp;
        private DatagramSocket udp;
        private BufferedReader reader;
        private long bytesIn, bytesOut;

        Connection(VpnProfile profile) {
            super("OpenVPNService");
            setDaemon(true);
            this.profile = profile;
        }

        private void state(VpnStatus.ConnectionStatus status) {
            if (connection == this) VpnStatus.updateState(status);
        }

        @Override
        public void run() {
            try {
                state(VpnStatus.ConnectionStatus.CONNECTING);
                InetSocketAddress remote = new InetSocketAddress(profile.mServerName, profile.mServerPort);
                if (profile.mUseUdp) {
                    udp = new DatagramSocket();
                    udp.connect(remote);
                    udp.setSoTimeout(TIMEOUT_MS);
                } else {
                    tcp = new Socket();
                    tcp.connect(remote, TIMEOUT_MS);
                    tcp.setSoTimeout(TIMEOUT_MS);
                    reader = new BufferedReader(new InputStreamReader(tcp.getInputStream()));
                    state(VpnStatus.ConnectionStatus.TCP_CONNECT);
                }
                state(VpnStatus.ConnectionStatus.WAIT);
                String reply = exchange("HELLO " + profile.mName);
                state(VpnStatus.ConnectionStatus.AUTH);
                if (reply == null || !reply.startsWith("PUSH_REPLY")) throw new IOException("No reply from the server");
                // Unlike a real OpenVPN engine, which gets these states from the running
                // connection as it pulls its configuration, sets the tunnel address and adds
                // routes, this stub reports GET_CONFIG, ASSIGN_IP, ADD_ROUTES and CONNECTED one
                // after another, straight after the PUSH_REPLY check, with none of that work done.
                state(VpnStatus.ConnectionStatus.GET_CONFIG);
                state(VpnStatus.ConnectionStatus.ASSIGN_IP);
                state(VpnStatus.ConnectionStatus.ADD_ROUTES);
                state(VpnStatus.ConnectionStatus.CONNECTED);
                while (!stopped) {
                    if (exchange("PING") == null) throw new IOException("Server closed the connection");
                    // The counts passed to listeners cover only the HELLO and PING lines and their
                    // answers, not traffic carried through a tunnel as a real engine reports it.
                    // Each line counts one byte per character plus one for the newline, so each
                    // PING adds 5 bytes out.
                    if (connection == this) VpnStatus.updateByteCount(bytesIn, bytesOut);
                    Thread.sleep(1000);
                }
            } catch (IOException | InterruptedException e) {
                OmLogger.logger.info("OpenVPNService", "Connection ended: " + e);
            } finally {
                close();
                state(VpnStatus.ConnectionStatus.NOPROCESS);
            }
        }

        /**
         * Sends one line and reads the answer line, counting both.
         */
        private String exchange(String line) throws IOException {
            byte[] out = (line + "\n").getBytes();
            bytesOut += out.length;
            String answer;
            if (udp != null) {
                udp.send(new DatagramPacket(out, out.length));
                DatagramPacket in = new DatagramPacket(new byte[2048], 2048);
                udp.receive(in);
                answer = new String(in.getData(), 0, in.getLength()).trim();
            } else {
                OutputStream stream = tcp.getOutputStream();
                stream.write(out);
                stream.flush();
                answer = reader.readLine();
            }
            if (answer != null) bytesIn += answer.length() + 1;
            return answer;
        }

        private void close() {
            try {
                if (tcp != null) tcp.close();
            } catch (IOException ignored) {
            }
            if (udp != null) udp.close();
        }

        @Override
        public void stopVPN(boolean replaceConnection) {
            stopped = true;
            close();
            interrupt();
        }
    }
}
