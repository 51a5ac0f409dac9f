/*
 * Resolves host names to IP address strings in two ways. A static path sends raw DNS queries of a
 * given record type to a fixed list of public resolvers and gathers every returned address into a
 * set. An instance path asks a JSON DNS-over-HTTPS endpoint for the A record of the host given to
 * the constructor and returns the first one. The class also builds random alphanumeric strings
 * from a fixed character list. Both resolver methods log or print failures and return null rather
 * than throwing.
 */
package com.nornenix.tech.Tunnel;

import android.util.Log;

import com.nornenix.tech.DnsClass.Friend_DNSHeader;
import com.nornenix.tech.DnsClass.Friend_DNSRecord;
import com.nornenix.tech.DnsClass.Friend_DnsClientJava;
import com.nornenix.tech.DnsClass.Friend_Ipv4ToIpv6Wrapping;
import com.nornenix.tech.Provisioning.Friend_Information;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URL;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import opt.log.OmLogger;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class Friend_DnsResolverAPI {
    private static final String CHAR_LIST = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890";
    private byte[] info;
    String ip;
    public static int dnsApiIndex = 1;
    public static int dnsNewDomainIndex=1;

    /**
     * Returns an index into CHAR_LIST, which holds 62 characters: nextInt gives 0 to 61, and
     * adding 1 then subtracting 1 leaves the draw unchanged, so a draw of 5 becomes 6 and then 5.
     * The catch returns 1.
     */
    public int getRandomNumber() {
        int randomInt = 0;
        try {
            Random randomGenerator = new Random();
            randomInt = randomGenerator.nextInt(CHAR_LIST.length()) + 1;
            if (randomInt - 1 == -1) {
                return randomInt;
            } else {
                return randomInt - 1;
            }
        } catch (Exception ex) {
            return 1;
        }
    }

    /**
     * Picks one character at a random index per position, so a length of 0 or less yields an empty
     * string; any exception yields the fixed fallback "12345" instead.
     */
    public String getRandomString(int random_string_length) {
        try {
            StringBuffer randStr = new StringBuffer();
            for (int i = 0; i < random_string_length; i++) {
                int number = getRandomNumber();
                char ch = CHAR_LIST.charAt(number);
                randStr.append(ch);
            }
            return randStr.toString();
        } catch (Exception e) {
            return "12345";
        }
    }

    /**
     * Reads the whole response body line by line and joins the lines without their line breaks. A
     * null connection gives an empty string, and a read failure gives whatever was read before it,
     * not an exception.
     */
    public static String print_content(HttpsURLConnection con) {
        String jsonStr = "";
        StringBuilder str = new StringBuilder();
        if (con != null) {
            try {
                BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
                while ((jsonStr = br.readLine()) != null) {
                    str.append(jsonStr);
                }
                br.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return str.toString();
    }

    /**
     * Queries every resolver in turn and merges their answers, so an address returned by several
     * resolvers appears once in the set. A resolver whose query result is null is skipped. The
     * result is an empty set when none answer, or null if an exception escapes the loop.
     */
    public static Set<String> resolveAddress(String hostname, byte type) {
        try {
            Set<String> ipSet=new HashSet<>();
            List<String> dnsServers = new LinkedList<String>();
            dnsServers.add("8.8.8.8"); //google server
            dnsServers.add("8.8.4.4");
            dnsServers.add("1.1.1.1"); //cloudflare server
            dnsServers.add("1.0.0.1");
            dnsServers.add("9.9.9.9");

            OmLogger.logger.info("ng","Number of servers : "+dnsServers.size());

            for (String dnsServer:dnsServers) {
                Friend_DnsClientJava dnsClient = new Friend_DnsClientJava();
                Friend_DNSHeader result = dnsClient.DnsQuery(hostname, type, dnsServer);
                if (result == null) {
                    OmLogger.logger.info("ng", "Result is null.");
                    continue;
                }

                for (Friend_DNSRecord dnsRecord : result.ANRecord) {
                    byte[] dnsRecordData = dnsRecord.Data;
                    System.out.println("ipv6 address:  "+Friend_Information.printHexDump(dnsRecordData,dnsRecord.Data.length));
                    String address=null;
                    // A record that is not an address is skipped; the others are still taken.
                    try {
                        // 28 is the DNS AAAA record type
                        if(type==28) {
                            // AAAA data is parsed as a 16-byte IPv6 address, and its text form is
                            // then replaced by the result of unwrapIpv6ToIpv4.
                            Inet6Address addressIpv6 = (Inet6Address) Inet6Address.getByAddress(dnsRecord.Data);
                            address=addressIpv6.getHostAddress();
                            address=Friend_Ipv4ToIpv6Wrapping.unwrapIpv6ToIpv4(address);
                        }
                        else {
                            // Any other type is read as raw address bytes;
                            // InetAddress.getByAddress accepts only 4 or 16 bytes and throws
                            // otherwise, and the catch turns that into a skipped record.
                            InetAddress addressIpv4 = InetAddress.getByAddress(dnsRecordData);
                            address=addressIpv4.getHostAddress();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (address != null) {
                        OmLogger.logger.info("ng", "IPV4 address resolved from " +hostname + " : "+address);
                        ipSet.add(address);
                    }

                }
            }
            return  ipSet;

        } catch(Exception e) {
            e.printStackTrace();
        }
        return null;
    }

   /**
    * Stores the host name that getVpnProxyIp later puts into its query.
    */
   public Friend_DnsResolverAPI(String ip) {
        this.ip = ip;
    }

    public String getVpnProxyIp() {
        String ip = null;
        JSONArray answer=null;
        try {

            // Asks for the A record of the stored name with DNSSEC checking off. Connect and read
            // timeouts are 10 seconds each, and any failure in connecting, reading or parsing
            // returns null.
            String url = "https://dns.google.com/resolve?name=" + this.ip + "&type=A&dnssec=false";
            URL obj = new URL(url);
            HttpsURLConnection con = (HttpsURLConnection) obj.openConnection();
            con.setConnectTimeout(10000);
            con.setReadTimeout(10000);
            String jsonStr = print_content(con);
            JSONParser parser = new JSONParser();
            JSONObject json = (JSONObject) parser.parse(jsonStr);
            answer = (JSONArray) json.get("Answer");
        } catch(Exception e) {
            OmLogger.logger.info("ng", Log.getStackTraceString(e));
            return null;
        }

        // Keeps the first answer whose numeric type is 1, the DNS A type, and skips others such as
        // CNAME entries of type 5. If no entry matches or the Answer array is missing, the method
        // returns null.
        if (answer != null) {
            OmLogger.logger.info("ng", "Answer Section is not null");
            Iterator<JSONObject> itr = answer.iterator();
            while (itr.hasNext()) {
                JSONObject j = itr.next();
                if ((Long) j.get("type") != 1) continue;

                ip = (String) j.get("data");
                OmLogger.logger.info("ng", "Resolved IP : " + ip);
                break;
            }
        }
        return ip;
    }
}
