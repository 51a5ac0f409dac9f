package com.nornenix.tech.DnsClass;

import java.net.InetAddress;

public class Friend_Ipv4ToIpv6Wrapping {

    /**
     * An IPv4-mapped IPv6 address (::ffff:a.b.c.d) gives a.b.c.d; any other text comes back as
     * it is.
     */
    public static String unwrapIpv6ToIpv4(String address) {
        try {
            if (address.contains(":")) {
                byte[] bytes = InetAddress.getByName(address).getAddress();
                if (bytes.length == 4) {
                    return InetAddress.getByAddress(bytes).getHostAddress();
                }
            }
        } catch (Exception ignored) {
        }
        return address;
    }
}
