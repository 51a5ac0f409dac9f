/*
 * A static front end for provisioning packets. The framing calls go to one shared
 * Friend_PacketStructure instance. encrypt and decrypt run Friend_ProtectedEncryption on a copy of
 * the first len bytes, using a key built from the three Friend_ConfigurationConstants values. Both
 * crypto methods return null instead of throwing, so callers must check for null before using the
 * result.
 */
package com.nornenix.tech.Provisioning;

import com.nornenix.tech.Tunnel.Friend_ConfigurationConstants;
import com.nornenix.tech.Tunnel.Friend_PacketStructure;
import com.nornenix.tech.Utilities.Friend_ProtectedEncryption;

import java.util.Arrays;

import javax.crypto.SecretKey;

import opt.log.OmLogger;

/**
 * Framing of the inner provisioning packets, through Friend_PacketStructure, and their AES
 * encryption with the protocol key.
 */
public class Friend_PacktUtil {

    private static final Friend_PacketStructure structure = new Friend_PacketStructure();

    public static int prepareMessage(byte[] message, int type) {
        return structure.prepareMessage(message, type);
    }

    public static int addAttr(int cmd, byte[] value, byte[] message) {
        return structure.addAttribute(cmd, value, message);
    }

    public static int twoByteToInt(byte[] bytes, int pos) {
        return structure.twoByteToInt(bytes, pos);
    }

    /**
     * The key is rebuilt on every encrypt and decrypt call, always from the same three inputs.
     */
    private static SecretKey key() throws Exception {
        return Friend_ProtectedEncryption.generateKey(Friend_ConfigurationConstants.ENCRYPTION_PASSWORD,
                Friend_ConfigurationConstants.ENCRYPTION_KEY, Friend_ConfigurationConstants.ENCRYPTION_ALGORITHM);
    }

    /**
     * Encrypts the first len bytes; null when that fails.
     */
    public static byte[] encrypt(byte[] packet, int len) {
        try {
            // Arrays.copyOf drops the unused tail of the buffer; a len above the array length pads
            // the copy with zero bytes instead.
            return Friend_ProtectedEncryption.encodeFile(key(), Arrays.copyOf(packet, len));
        } catch (Exception e) {
            OmLogger.logger.info("PacktUtil", "Encryption failed: " + e);
            return null;
        }
    }

    /**
     * Decrypts the first len bytes; null when they do not decrypt.
     */
    public static byte[] decrypt(byte[] packet, int len) {
        try {
            return Friend_ProtectedEncryption.decodeFile(key(), Arrays.copyOf(packet, len));
        } catch (Exception e) {
            OmLogger.logger.info("PacktUtil", "Decryption failed: " + e);
            return null;
        }
    }
}
