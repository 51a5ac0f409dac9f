/*
 * Runs the accept loop of a local proxy. Each accepted socket is paired with a TLS socket to the
 * remote that carries the SNI, and two daemon pump threads copy bytes in each direction. All open
 * sockets are kept in a shared list so that shutdown can close them, and a pump that ends closes
 * both sockets of its pair. The static isFirstPacket flag is set on every accept and cleared by
 * the first successful outgoing write.
 */
package com.nornenix.tech.ssldroid;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import opt.log.OmLogger;

/**
 * Accepts local connections and forwards each, both ways, over TLS to the remote, presenting the
 * SNI it was given.
 */
public class TcpProxyServerThread extends Thread {

    /**
     * True from a new connection until its first data has gone to the remote.
     */
    public static volatile boolean isFirstPacket = true;

    private final ServerSocket listener;
    private final String remoteHost;
    private final int remotePort;
    private final String sni;
    private final SSLSocketFactory factory;
    /**
     * Copy-on-write because the accept thread adds, pump threads remove and shutdown iterates at
     * the same time; iteration walks a snapshot, so closing sockets during the loop cannot throw.
     */
    private final List<Socket> sockets = new CopyOnWriteArrayList<>();

    TcpProxyServerThread(ServerSocket listener, String remoteHost, int remotePort, String sni, SSLSocketFactory factory) {
        super("TcpProxyServerThread");
        // As a daemon, an unstopped proxy does not keep the JVM alive.
        setDaemon(true);
        this.listener = listener;
        this.remoteHost = remoteHost;
        this.remotePort = remotePort;
        this.sni = sni;
        this.factory = factory;
    }

    @Override
    public void run() {
        // Once shutdown closes the listener, accept throws and run returns.
        while (!listener.isClosed()) {
            Socket local;
            try {
                local = listener.accept();
            } catch (IOException e) {
                return;
            }
            sockets.add(local);
            // The flag is static, so every connection and every proxy in the process shares it.
            isFirstPacket = true;
            try {
                SSLSocket remote = (SSLSocket) factory.createSocket(remoteHost, remotePort);
                sockets.add(remote);
                SSLParameters parameters = remote.getSSLParameters();
                parameters.setServerNames(Collections.singletonList(new SNIHostName(sni)));
                remote.setSSLParameters(parameters);
                // Completing the handshake before the pumps start makes a TLS failure surface here
                // as an IOException, which closes the local socket.
                remote.startHandshake();
                pump(local, remote, true);
                pump(remote, local, false);
            } catch (IOException e) {
                OmLogger.logger.info("TcpProxy", "Connection not forwarded: " + e);
                close(local);
            }
        }
    }

    private void pump(Socket from, Socket to, boolean outgoing) {
        Thread thread = new Thread(() -> {
            // Reads up to 16 KB at a time, and each chunk is flushed at once so that small
            // interactive writes are not held back.
            byte[] buf = new byte[16384];
            try (InputStream in = from.getInputStream(); OutputStream out = to.getOutputStream()) {
                int n;
                while ((n = in.read(buf)) >= 0) {
                    out.write(buf, 0, n);
                    out.flush();
                    // Only the local-to-remote direction clears the flag, and only after a write
                    // succeeds.
                    if (outgoing) isFirstPacket = false;
                }
            } catch (IOException ignored) {
            } finally {
                // Closing both ends on EOF or error makes the opposite pump's blocked read fail
                // too, so the pair winds down together.
                close(from);
                close(to);
            }
        }, "TcpProxyPump");
        thread.setDaemon(true);
        thread.start();
    }

    private void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
        // Removing a socket that is already gone does nothing, so two pumps closing the same
        // socket cause no harm.
        sockets.remove(socket);
    }

    /**
     * The listener is closed first, so no new connection is added while the tracked sockets are
     * closed.
     */
    void shutdown() {
        try {
            listener.close();
        } catch (IOException ignored) {
        }
        for (Socket socket : sockets) {
            close(socket);
        }
    }
}
