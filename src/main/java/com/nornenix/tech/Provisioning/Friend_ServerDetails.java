/*
 * A plain holder for one server entry: it is filled through setters while the provisioning answer
 * is read, and read back through getters. sniList and isSelected are public, so they can be
 * changed directly as well as through getSniList and setSelected. Fields that are never set stay
 * null, or 0 for port and protocol.
 */
package com.nornenix.tech.Provisioning;

import java.util.ArrayList;

/**
 * One VPN server of the provisioning answer. server_mode "0" is OpenVPN, any other value
 * openconnect, which also uses serverDomain, userName and password.
 */
public class Friend_ServerDetails {
    private String name;
    private String ip;
    private int port;
    private int protocol;
    private String certificate;
    /**
     * The mode is kept as text, so checks against "0" must compare strings with equals.
     */
    private String server_mode;
    private String serverDomain;
    private String userName;
    private String password;
    /**
     * Starts empty rather than null, so it can be iterated before any SNI is added.
     */
    public ArrayList<String> sniList = new ArrayList<>();
    /**
     * Starts false; nothing in this class keeps only one server selected at a time.
     */
    public boolean isSelected = false;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getProtocol() {
        return protocol;
    }

    public void setProtocol(int protocol) {
        this.protocol = protocol;
    }

    public String getCertificate() {
        return certificate;
    }

    public void setCertificate(String certificate) {
        this.certificate = certificate;
    }

    public String getServer_mode() {
        return server_mode;
    }

    public void setServer_mode(String server_mode) {
        this.server_mode = server_mode;
    }

    public String getServerDomain() {
        return serverDomain;
    }

    public void setServerDomain(String serverDomain) {
        this.serverDomain = serverDomain;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public ArrayList<String> getSniList() {
        // Returns the live list, so adding to it changes this server's own entries.
        return sniList;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }
}
