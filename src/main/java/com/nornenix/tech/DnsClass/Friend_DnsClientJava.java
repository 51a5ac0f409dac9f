/*
 * Sends one DNS question over UDP and reads the reply by hand. buildQuery writes the 12-byte
 * header, the name as length-prefixed labels, and the type and class. parseAnswer then checks the
 * id, skips the echoed questions and keeps only answer records whose type matches. skipName steps
 * over names in plain label form and stops at a compression pointer. A timeout, a send error or a
 * truncated reply all end in the catch and give null, and a reply with the wrong id also gives
 * null.
 */
package com.nornenix.tech.DnsClass;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Random;

import opt.log.OmLogger;

/**
 * A DNS client over UDP, port 53: one question, answers of the asked type.
 */
public class Friend_DnsClientJava {
    private static final int DNS_PORT = 53;
    private static final int TIMEOUT_MS = 3000;

    /**
     * Asks server for hostname's records of type (1 A, 28 AAAA). Null when no answer comes or
     * the answer cannot be read.
     */
    public Friend_DNSHeader DnsQuery(String hostname, byte type, String server) {
        try (DatagramSocket socket = new DatagramSocket()) {
            // The random 16-bit id lets parseAnswer reject a reply that belongs to another query.
            int id = new Random().nextInt(0x10000);
            byte[] query = buildQuery(id, hostname, type & 0xff);
            // Without this timeout, receive would block forever when no reply comes; after 3
            // seconds it throws and the method returns null.
            socket.setSoTimeout(TIMEOUT_MS);
            socket.send(new DatagramPacket(query, query.length, InetAddress.getByName(server), DNS_PORT));
            // A reply longer than 4096 bytes is cut off, and reading past the end then throws
            // inside the try.
            byte[] buf = new byte[4096];
            DatagramPacket answer = new DatagramPacket(buf, buf.length);
            socket.receive(answer);
            // type & 0xff turns the signed byte into 0..255, so 28 for AAAA stays 28.
            return parseAnswer(ByteBuffer.wrap(buf, 0, answer.getLength()), id, type & 0xff);
        } catch (Exception e) {
            OmLogger.logger.info("ng", "DNS query to " + server + " failed: " + e);
            return null;
        }
    }

    private static byte[] buildQuery(int id, String hostname, int type) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // id, flags with recursion desired, one question, no other records
        byte[] header = {(byte) (id >> 8), (byte) id, 0x01, 0x00, 0, 1, 0, 0, 0, 0, 0, 0};
        out.write(header, 0, header.length);
        // Each label is written as its length byte followed by its bytes; for example, "a.bc"
        // gives 1 'a' 2 'b' 'c', then the closing 0 byte.
        for (String label : hostname.split("\\.")) {
            byte[] bytes = label.getBytes();
            out.write(bytes.length);
            out.write(bytes, 0, bytes.length);
        }
        out.write(0);
        out.write(type >> 8);
        out.write(type);
        out.write(0);
        out.write(1); // class IN
        return out.toByteArray();
    }

    private static Friend_DNSHeader parseAnswer(ByteBuffer in, int id, int type) {
        Friend_DNSHeader header = new Friend_DNSHeader();
        header.ID = in.getShort() & 0xffff;
        if (header.ID != id) return null;
        // The low 4 bits of the flags word are the response code; the other flag bits are dropped.
        header.RCode = in.getShort() & 0x0f;
        int questions = in.getShort() & 0xffff;
        int answers = in.getShort() & 0xffff;
        in.getInt(); // authority and additional counts
        for (int i = 0; i < questions; i++) {
            skipName(in);
            in.getInt(); // type and class
        }
        for (int i = 0; i < answers; i++) {
            skipName(in);
            int recordType = in.getShort() & 0xffff;
            in.getShort(); // class
            in.getInt(); // ttl
            byte[] data = new byte[in.getShort() & 0xffff];
            in.get(data);
            // Records of other types, such as a CNAME ahead of the address, are read past but not
            // kept.
            if (recordType == type) {
                header.ANRecord.add(new Friend_DNSRecord(recordType, data));
            }
        }
        return header;
    }

    private static void skipName(ByteBuffer in) {
        while (true) {
            int length = in.get() & 0xff;
            if (length == 0) return;
            // When the top two bits are set, this is a 2-byte pointer: its second byte is consumed
            // and the name ends there.
            if ((length & 0xc0) == 0xc0) { // compression pointer ends the name
                in.get();
                return;
            }
            in.position(in.position() + length);
        }
    }
}
