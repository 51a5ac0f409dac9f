/*
 * Builds provisioning packets by hand and feeds them to the parsing methods, checking the returned
 * codes and the static clientId. It also reads the packets the request builders produce. The
 * packet helper writes a header and key/value attributes into a buffer, then trims it to the
 * length stored in bytes 2 and 3. The reply helper nests an encrypted inner packet inside an outer
 * type 6 packet. Tests that set clientId reset it to 0, since it is shared across tests. The last
 * test round-trips text through both file encryption helpers.
 */
package com.nornenix.tech;

import static org.junit.Assert.*;

import android.content.Context;

import com.nornenix.tech.Provisioning.Friend_Information;
import com.nornenix.tech.Provisioning.Friend_PacktUtil;
import com.nornenix.tech.Tunnel.Friend_ConfigurationConstants.MessageType;
import com.nornenix.tech.Tunnel.Friend_PacketStructure;
import com.nornenix.tech.Utilities.Friend_MoreProtectedEncryption;
import com.nornenix.tech.Utilities.Friend_ProtectedEncryption;

import java.io.File;
import java.util.Arrays;

import javax.crypto.SecretKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The provisioning packets and the file encryption helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class ProvisioningProtocolTest {
    final Context context = RuntimeEnvironment.getApplication();
    final Friend_PacketStructure structure = new Friend_PacketStructure();

    /**
     * Attributes come in key/value pairs. Integer values and byte arrays go through different
     * addAttribute overloads, and an odd count makes attributes[i + 1] throw.
     */
    byte[] packet(int type, Object... attributes) {
        byte[] packet = new byte[4096];
        structure.prepareMessage(packet, type);
        for (int i = 0; i < attributes.length; i += 2) {
            Object value = attributes[i + 1];
            if (value instanceof Integer) structure.addAttribute((Integer) attributes[i], (Integer) value, packet);
            else structure.addAttribute((Integer) attributes[i], (byte[]) value, packet);
        }
        // The two bytes at offset 2 hold the packet's total length, so the copy drops the unused
        // part of the 4096-byte buffer.
        return Arrays.copyOf(packet, structure.twoByteToInt(packet, 2));
    }

    /**
     * The JSON goes in attribute 14 of an inner packet of the given type. That packet is encrypted
     * and carried as attribute 2 of an outer type 6 packet whose attribute 1 is 9.
     */
    byte[] reply(int innerType, String json) {
        byte[] inner = packet(innerType, 14, json.getBytes());
        return packet(6, 1, 9, 2, Friend_PacktUtil.encrypt(inner, inner.length));
    }

    @Test
    public void provisioningRepliesAreReadOrRejected() {
        // An inner type 20002 packet yields the Error value from its JSON, here 1004.
        assertEquals(1004, Friend_Information.receiveProvInfo(context, reply(20002, "{\"Error\":\"1004\"}")));
        // A two-byte input, a 16-byte payload that was never encrypted by the helper, and an inner
        // type 20003 all yield -1.
        assertEquals(-1, Friend_Information.receiveProvInfo(context, new byte[]{0, 6}));
        assertEquals(-1, Friend_Information.receiveProvInfo(context, packet(6, 1, 9, 2, new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16})));
        assertEquals(-1, Friend_Information.receiveProvInfo(context, reply(20003, "{\"Error\":\"1004\"}")));
        // A type 4 packet returns 0 and stores attribute 1 in clientId.
        assertEquals(0, Friend_Information.receiveProvInfo(context, packet(4, 1, 9)));
        assertEquals(9, Friend_Information.clientId);
        // clientId is static, so it is reset before other tests read it.
        Friend_Information.clientId = 0;
        byte[] inner = packet(20002, 14, "{\"Error\":\"1000\"}".getBytes());
        // processProvInfo takes the encrypted inner packet on its own, without the outer wrapper.
        assertEquals(1000, Friend_Information.processProvInfo(context, Friend_PacktUtil.encrypt(inner, inner.length)));
        assertEquals(-1, Friend_Information.processProvInfo(context, new byte[]{1, 2, 3}));
    }

    @Test
    public void provisioningRequestCarriesTheEncryptedJson() {
        byte[] request = Friend_Information.createProvInfo(context, MessageType.PROV, "0501234567", "secret", "device-1");
        // The request is checked by offsets: 1 in bytes 0-1, the full length in bytes 2-3, 2 in
        // bytes 10-11, and the encrypted JSON from byte 14 to the end.
        assertEquals(1, structure.twoByteToInt(request, 0));
        assertEquals(request.length, structure.twoByteToInt(request, 2));
        byte[] encrypted = Arrays.copyOfRange(request, 14, request.length);
        assertEquals(2, structure.twoByteToInt(request, 10));
        String inner = new String(Friend_PacktUtil.decrypt(encrypted, encrypted.length));
        assertTrue(inner.contains("\"MobileNumber\":\"0501234567\""));
        assertTrue(inner.contains("\"imei\":\"device-1\""));
    }

    @Test
    public void specialCharacterPositionIsTheFirstOne() {
        // The result is the index of the first special character, 3 for the '-' in "abc-def", and
        // -1 when there is none.
        assertEquals(3, Friend_Information.getSpecialCharacterCount("abc-def"));
        assertEquals(-1, Friend_Information.getSpecialCharacterCount("abcdef"));
    }

    @Test
    public void registrarPacketsCarryTheClientIdAndAddress() {
        Friend_Information.clientId = 7;
        byte[] request = Friend_Information.createRegistrarInfo(MessageType.REGISTRAR, "sip.example.com");
        // The registrar request must match, byte for byte, a type 7 packet carrying clientId 7 and
        // the address.
        assertArrayEquals(packet(7, 1, 7, 2, "sip.example.com".getBytes()), request);
        // Only a type 8 reply gives back its attribute 2 bytes; the same attributes in a type 6
        // packet give null.
        assertArrayEquals("reg.example.com".getBytes(), Friend_Information.receiveRegistrarInfo(context, packet(8, 1, 7, 2, "reg.example.com".getBytes())));
        assertNull(Friend_Information.receiveRegistrarInfo(context, packet(6, 1, 7, 2, "reg.example.com".getBytes())));
        Friend_Information.clientId = 0;
    }

    @Test
    public void encryptedFilesDecodeWithTheirKey() throws Exception {
        File file = File.createTempFile("protected", ".bin");
        SecretKey key = Friend_ProtectedEncryption.generateKey("password", "key", "AES");
        assertNotNull(Friend_ProtectedEncryption.saveFile("server list", file, key));
        assertEquals("server list", Friend_ProtectedEncryption.decodeFile(file, key));
        // A wrong key yields the string "Null" instead of an exception.
        assertEquals("Null", Friend_ProtectedEncryption.decodeFile(file, Friend_ProtectedEncryption.generateKey("other", "key", "AES")));

        SecretKey moreKey = Friend_MoreProtectedEncryption.generateKey("password", "salt", "file-key");
        Friend_MoreProtectedEncryption.saveFile("more", file, moreKey);
        assertEquals("more", Friend_MoreProtectedEncryption.decodeFile(file, moreKey));
    }
}
