/*
 * Checks DNS queries end to end against a local server on the loopback address, then two pure
 * helpers: unwrapping mapped IPv6 addresses and generating random strings.
 */
package com.nornenix.tech;

import static org.junit.Assert.*;

import com.nornenix.tech.DnsClass.Friend_DNSHeader;
import com.nornenix.tech.DnsClass.Friend_DnsClientJava;
import com.nornenix.tech.DnsClass.Friend_Ipv4ToIpv6Wrapping;
import com.nornenix.tech.Tunnel.Friend_DnsResolverAPI;

import java.net.InetAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.DnsServer;

/**
 * The DNS client against the DNS stand-in on this machine, and the resolver helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class DnsTest {

    @Test
    public void queriesGetTheRecordsOfTheirTypeAndNullWithoutAServer() throws Exception {
        DnsServer server = new DnsServer();
        server.add("vpn.example.com", "192.0.2.10");
        server.add("vpn.example.com", "2001:db8::10");
        Friend_DnsClientJava client = new Friend_DnsClientJava();

        // Type 1 is the standard A record type: the one IPv4 address comes back as 4 raw bytes.
        Friend_DNSHeader a = client.DnsQuery("vpn.example.com", (byte) 1, "127.0.0.1");
        assertEquals(1, a.ANRecord.size());
        assertArrayEquals(InetAddress.getByName("192.0.2.10").getAddress(), a.ANRecord.get(0).Data);
        // Type 28 is AAAA: only the IPv6 record comes back, as 16 bytes, which shows that answers
        // are filtered by type.
        Friend_DNSHeader aaaa = client.DnsQuery("vpn.example.com", (byte) 28, "127.0.0.1");
        assertEquals(16, aaaa.ANRecord.get(0).Data.length);
        assertArrayEquals(InetAddress.getByName("2001:db8::10").getAddress(), aaaa.ANRecord.get(0).Data);
        // An unknown name gives an empty answer list, not null.
        assertTrue(client.DnsQuery("unknown.example.com", (byte) 1, "127.0.0.1").ANRecord.isEmpty());

        server.close();
        // Once the server is closed, no reply arrives and the query returns null.
        assertNull(client.DnsQuery("vpn.example.com", (byte) 1, "127.0.0.1"));
    }

    @Test
    public void mappedIpv6AddressesUnwrapToIpv4() {
        // Only the ::ffff: prefix is stripped; a real IPv6 address and a plain IPv4 address pass
        // through unchanged.
        assertEquals("192.0.2.1", Friend_Ipv4ToIpv6Wrapping.unwrapIpv6ToIpv4("::ffff:192.0.2.1"));
        assertEquals("2001:db8::1", Friend_Ipv4ToIpv6Wrapping.unwrapIpv6ToIpv4("2001:db8::1"));
        assertEquals("192.0.2.1", Friend_Ipv4ToIpv6Wrapping.unwrapIpv6ToIpv4("192.0.2.1"));
    }

    @Test
    public void randomStringsHaveTheAskedLengthFromTheCharacterList() {
        // The length of 40 must match exactly, and each character must be an ASCII letter or
        // digit.
        String random = new Friend_DnsResolverAPI("vpn.example.com").getRandomString(40);
        assertEquals(40, random.length());
        assertTrue(random.matches("[A-Za-z0-9]+"));
    }
}
