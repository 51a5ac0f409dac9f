package com.nornenix.tech.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the openconnect engine (a host program that can't be had here): profiles made
 * from "host:port", kept for the life of the process.
 */
public class ProfileManager {
    private static final Map<String, VpnProfile> profiles = new ConcurrentHashMap<>();

    public static VpnProfile create(String hostAndPort) {
        int colon = hostAndPort.lastIndexOf(':');
        VpnProfile profile = new VpnProfile(hostAndPort.substring(0, colon), Integer.parseInt(hostAndPort.substring(colon + 1)));
        profiles.put(profile.getUUID().toString(), profile);
        return profile;
    }

    /**
     * The profile with this UUID, or null.
     */
    public static VpnProfile get(String uuid) {
        return uuid == null ? null : profiles.get(uuid);
    }
}
