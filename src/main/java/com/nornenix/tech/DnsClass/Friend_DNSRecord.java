package com.nornenix.tech.DnsClass;

/**
 * One answer record: its type and its raw data (4 bytes for A, 16 for AAAA).
 */
public class Friend_DNSRecord {
    public int Type;
    public byte[] Data;

    public Friend_DNSRecord(int type, byte[] data) {
        Type = type;
        Data = data;
    }
}
