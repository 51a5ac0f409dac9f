package de.blinkt.openvpn;

import java.io.Serializable;
import java.util.UUID;

/**
 * Stand-in for the OpenVPN engine (a host program that can't be had here): a saved profile, with
 * what the stand-in service needs to reach its remote.
 */
public class VpnProfile implements Serializable {
    public String mName;
    public String mServerName;
    public int mServerPort;
    public boolean mUseUdp;
    public String mCipher;
    public String mCaCert;
    private final UUID mUuid = UUID.randomUUID();

    public UUID getUUID() {
        return mUuid;
    }

    public String getUUIDString() {
        return mUuid.toString();
    }
}
