package com.nornenix.tech.DnsClass;

import java.util.ArrayList;
import java.util.List;

/**
 * A parsed DNS answer: its id, its response code and the answer records of the asked type.
 */
public class Friend_DNSHeader {
    public int ID;
    public int RCode;
    public List<Friend_DNSRecord> ANRecord = new ArrayList<>();
}
