/*
 * onStartCommand stops any earlier connection and gives each new profile its own daemon worker
 * thread. That worker and startActiveDialog meet through the pendingLogin future, which waits up
 * to 60 seconds for the login. The socket field marks the current connection, so a worker whose
 * socket has been replaced ends without stopping the newer one. Each state change is posted to
 * every connector, and a caller off the main thread then waits up to two seconds for the
 * connectors to handle it.
 */
package com.nornenix.tech.core;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;

import com.nornenix.tech.DashboardActivity.Friend_ConnectActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import opt.log.OmLogger;

/**
 * Stand-in for the openconnect engine (a host program that can't be had here). Started with a
 * profile, it connects to the profile's host and port and waits in state 1 (authenticating) for
 * the login, which startActiveDialog hands it from Friend_ConnectActivity.AuthKey/AuthPass; the
 * server's acceptance gives 3 (authenticated), then 5 (connected), where a ping each second
 * counts the bytes. 6 is disconnected. Each change goes to the bound VPNConnectors.
 */
public class OpenVpnService extends VpnService {
    public static final String BIND_ACTION = "com.nornenix.tech.core.BIND";
    public static final String EXTRA_UUID = "com.nornenix.tech.core.UUID";
    private static final int TIMEOUT_MS = 10000;

    public class LocalBinder extends Binder {
        public OpenVpnService getService() {
            return OpenVpnService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    private final List<VPNConnector> connectors = new CopyOnWriteArrayList<>();
    private volatile int connectionState = 6;
    private volatile CompletableFuture<String[]> pendingLogin;
    private volatile Socket socket;
    volatile long rxBytes, txBytes;

    @Override
    public IBinder onBind(Intent intent) {
        return BIND_ACTION.equals(intent.getAction()) ? binder : super.onBind(intent);
    }

    void addConnector(VPNConnector connector) {
        connectors.add(connector);
        connector.changed(this, () -> {
        });
    }

    public int getConnectionState() {
        return connectionState;
    }

    public String getConnectionStateName() {
        switch (connectionState) {
            case 1:
                return "AUTHENTICATING";
            case 3:
                return "AUTHENTICATED";
            case 5:
                return "CONNECTED";
            default:
                return "DISCONNECTED";
        }
    }

    /**
     * Hands a waiting login the user name and password.
     */
    public void startActiveDialog(Activity activity) {
        CompletableFuture<String[]> login = pendingLogin;
        if (login != null) {
            login.complete(new String[]{Friend_ConnectActivity.AuthKey, Friend_ConnectActivity.AuthPass});
        }
    }

    public void stopVPN() {
        Socket current = socket;
        socket = null;
        close(current);
        setState(6);
    }

    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String prefix = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(unit, exp), prefix);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final VpnProfile profile = ProfileManager.get(intent.getStringExtra(EXTRA_UUID));
        if (profile != null) {
            stopVPN();
            final Socket connection = new Socket();
            socket = connection;
            rxBytes = 0;
            txBytes = 0;
            Thread worker = new Thread(() -> run(profile, connection), "OpenVpnService");
            worker.setDaemon(true);
            worker.start();
        }
        return START_NOT_STICKY;
    }

    private void run(VpnProfile profile, Socket connection) {
        try {
            connection.connect(new InetSocketAddress(profile.host, profile.port), TIMEOUT_MS);
            connection.setSoTimeout(TIMEOUT_MS);
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            OutputStream out = connection.getOutputStream();
            pendingLogin = new CompletableFuture<>();
            setState(1);
            String[] login = pendingLogin.get(60, TimeUnit.SECONDS);
            pendingLogin = null;
            if (!"OK".equals(exchange(in, out, "LOGIN " + login[0] + " " + login[1]))) {
                throw new IOException("Login refused");
            }
            setState(3);
            setState(5);
            while (socket == connection) {
                if (exchange(in, out, "PING") == null) throw new IOException("Server closed the connection");
                changed();
                Thread.sleep(1000);
            }
        } catch (Exception e) {
            OmLogger.logger.info("OpenVpnService", "Connection ended: " + e);
            pendingLogin = null;
            if (socket == connection) stopVPN();
        }
    }

    private String exchange(BufferedReader in, OutputStream out, String line) throws IOException {
        out.write((line + "\n").getBytes());
        out.flush();
        txBytes += line.length() + 1;
        String answer = in.readLine();
        if (answer != null) rxBytes += answer.length() + 1;
        return answer;
    }

    private void setState(int state) {
        connectionState = state;
        changed();
    }

    /**
     * Tells each bound connector; off the main thread it waits until they have seen the change,
     * so that no state goes by unseen.
     */
    private void changed() {
        CountDownLatch handled = new CountDownLatch(connectors.size());
        for (VPNConnector connector : connectors) {
            connector.changed(this, handled::countDown);
        }
        if (Looper.myLooper() != Looper.getMainLooper()) {
            try {
                handled.await(2, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
        }
    }

    private static void close(Socket s) {
        try {
            if (s != null) s.close();
        } catch (IOException ignored) {
        }
    }
}
