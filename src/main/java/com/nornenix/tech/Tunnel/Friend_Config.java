/*
 * A plain holder for one tunnel's settings, set through setters and read through getters by the
 * tunnel code. Strings that are never set stay null, and numbers stay 0.
 */
package com.nornenix.tech.Tunnel;

/**
 * Settings of one tunnel: the local listener, the remote it reaches, the server behind that
 * remote and the SNI to present.
 */
public class Friend_Config {
    /**
     * Address and port of the local UDP socket where the client's datagrams arrive.
     */
    private String localIp;
    private int localPort;
    /**
     * Friend_BaseTunnel opens this many HTTP slots; with 0 it opens none and drops every datagram.
     */
    private int clientChildCount;
    private int clientMppc;
    /**
     * remoteIp and remotePort are where the slots connect, while serverIp and serverPort go into
     * each packet's header as the final destination.
     */
    private String remoteIp;
    private int remotePort;
    private String serverIp;
    private int serverPort;
    private String sni;

    public String getLocalIp() {
        return localIp;
    }

    public void setLocalIp(String localIp) {
        this.localIp = localIp;
    }

    public int getLocalPort() {
        return localPort;
    }

    public void setLocalPort(int localPort) {
        this.localPort = localPort;
    }

    public int getClientChildCount() {
        return clientChildCount;
    }

    public void setClientChildCount(int clientChildCount) {
        this.clientChildCount = clientChildCount;
    }

    public void setClientMppc(int clientMppc) {
        this.clientMppc = clientMppc;
    }

    public String getRemoteIp() {
        return remoteIp;
    }

    public void setRemoteIp(String remoteIp) {
        this.remoteIp = remoteIp;
    }

    public int getRemotePort() {
        return remotePort;
    }

    public void setRemotePort(int remotePort) {
        this.remotePort = remotePort;
    }

    public String getServerIp() {
        return serverIp;
    }

    public void setServerIp(String serverIp) {
        this.serverIp = serverIp;
    }

    public int getServerPort() {
        return serverPort;
    }

    public void setServerPort(int serverPort) {
        this.serverPort = serverPort;
    }

    public String getSni() {
        return sni;
    }

    public void setSni(String sni) {
        this.sni = sni;
    }
}
