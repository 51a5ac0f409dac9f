package com.nornenix.tech.ssldroid;

import android.content.Context;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * A local TCP listener whose connections are forwarded over TLS to the remote with the given SNI.
 * The outer TLS only carries the OpenVPN connection, which checks the server itself against its
 * own CA, so the remote's certificate is taken as it comes. A key file (PKCS#12) with its
 * password, when given, is the client certificate.
 */
public class TcpProxy {
    private final String name;
    private final int localPort;
    private final String remoteHost;
    private final int remotePort;
    private final String keyFile;
    private final String keyPass;
    private final String sni;
    private TcpProxyServerThread server;

    public TcpProxy(String name, int localPort, String remoteHost, int remotePort, String keyFile, String keyPass, String sni, Context context) {
        this.name = name;
        this.localPort = localPort;
        this.remoteHost = remoteHost;
        this.remotePort = remotePort;
        this.keyFile = keyFile;
        this.keyPass = keyPass;
        this.sni = sni;
    }

    public void serve() throws Exception {
        KeyManager[] keyManagers = null;
        if (keyFile != null && !keyFile.isEmpty()) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keyFile)) {
                keyStore.load(in, keyPass.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, keyPass.toCharArray());
            keyManagers = kmf.getKeyManagers();
        }
        TrustManager[] acceptAll = {new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }};
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers, acceptAll, null);
        ServerSocket listener = new ServerSocket(localPort, 50, InetAddress.getLoopbackAddress());
        server = new TcpProxyServerThread(listener, remoteHost, remotePort, sni, context.getSocketFactory());
        server.setName("TcpProxy " + name);
        server.start();
    }

    /**
     * Closes the listener and every forwarded connection.
     */
    public void stop() {
        if (server != null) {
            server.shutdown();
            server = null;
        }
    }
}
