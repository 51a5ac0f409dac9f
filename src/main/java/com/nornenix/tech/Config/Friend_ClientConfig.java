/*
 * Collects OpenVPN client settings through setters, and createConfig renders them as config text
 * in a fixed order. The order is: the client name line, dev tun, proto, remote, optional cipher,
 * comp-lzo and replay-window lines, verb, an optional route that bypasses the tunnel, and an
 * optional inline CA block. createTlsConfig appends two lines after that text. Set the fields
 * before calling either create method, since any field not set prints as null or 0.
 */
package com.nornenix.tech.Config;

import android.content.Context;

/**
 * Builds the OpenVPN client configuration text from the values set on it.
 */
public class Friend_ClientConfig {
    private String clientName;
    private String protocol;
    private int localPort;
    private String cipherMethod;
    private boolean compression;
    private boolean replay;
    private int verbLevel;
    private String ip;
    private String subnet;
    private String excludedRoutes;

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    /**
     * The port of the remote that OpenVPN connects to.
     */
    public void setLocalPort(int localPort) {
        this.localPort = localPort;
    }

    public void setCipherMethod(String cipherMethod) {
        this.cipherMethod = cipherMethod;
    }

    public void setCompression(boolean compression) {
        this.compression = compression;
    }

    public void setReplay(boolean replay) {
        this.replay = replay;
    }

    public void setVerbLevel(int verbLevel) {
        this.verbLevel = verbLevel;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setSubnet(String subnet) {
        this.subnet = subnet;
    }

    /**
     * This address is routed outside the tunnel, through net_gateway.
     */
    public void setExcludedRoutes(String excludedRoutes) {
        this.excludedRoutes = excludedRoutes;
    }

    /**
     * context is not read here; the output depends only on the fields and cert.
     */
    public StringBuilder createConfig(Context context, String cert) {
        StringBuilder config = new StringBuilder();
        // The client name is written as a bare line of its own, before any directive.
        config.append(clientName).append('\n');
        config.append("dev tun\n");
        config.append("proto ").append(protocol).append('\n');
        config.append("remote ").append(ip).append(' ').append(localPort).append('\n');
        if (cipherMethod != null) {
            config.append("cipher ").append(cipherMethod).append('\n');
        }
        if (compression) {
            config.append("comp-lzo\n");
        }
        if (replay) {
            config.append("replay-window 64\n");
        }
        config.append("verb ").append(verbLevel).append('\n');
        if (excludedRoutes != null) {
            // The route line pairs excludedRoutes with subnet as address and mask, so subnet must
            // be set whenever excludedRoutes is, or the word null is printed as the mask.
            config.append("route ").append(excludedRoutes).append(' ').append(subnet).append(" net_gateway\n");
        }
        if (cert != null) {
            // Trimming keeps stray whitespace around the certificate out of the <ca> block.
            config.append("<ca>\n").append(cert.trim()).append("\n</ca>\n");
        }
        return config;
    }

    /**
     * The TLS variant: the server must present a certificate marked for TLS server use.
     */
    public StringBuilder createTlsConfig(Context context, String cert) {
        // The TLS lines land after the <ca> block, because they are appended to the finished text.
        return createConfig(context, cert).append("tls-client\nremote-cert-tls server\n");
    }
}
