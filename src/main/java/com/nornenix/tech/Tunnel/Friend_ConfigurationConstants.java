package com.nornenix.tech.Tunnel;

/**
 * Constants of the provisioning protocol.
 */
public class Friend_ConfigurationConstants {

    /**
     * UDP port of the provisioning server; its keep-alive and ping take HTTPS on the same number.
     */
    public static final int BASE_PORT = 3479;

    /**
     * Key inputs of the AES key that Friend_PacktUtil encrypts the provisioning payloads with, in
     * the order Friend_ProtectedEncryption.generateKey takes them.
     */
    public static final String ENCRYPTION_PASSWORD = "FriendTunnelProvisioning";
    public static final String ENCRYPTION_KEY = "nornenix";
    public static final String ENCRYPTION_ALGORITHM = "AES";

    public enum MessageType {
        PROV, SETTINGS_UPDATE, REGISTRAR
    }

    public enum CarrierType {
        DIRECT, DU, ETISALAT
    }
}
