package com.nornenix.tech.core;

/**
 * Stand-in for the openconnect engine (a host program that can't be had here): told of each
 * change of the service's state or traffic.
 */
public interface UpdateStats {
    void updateUIStats(OpenVpnService service, VPNConnector connector);
}
