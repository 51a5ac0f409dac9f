package com.nornenix.tech.core;

import java.util.UUID;

/**
 * Stand-in for the openconnect engine (a host program that can't be had here): the server a
 * connection goes to.
 */
public class VpnProfile {
    final String host;
    final int port;
    private final UUID uuid = UUID.randomUUID();

    VpnProfile(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public UUID getUUID() {
        return uuid;
    }
}
