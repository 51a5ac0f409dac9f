/*
 * Started once per process by get(): a UDP thread and an HTTPS server on BASE_PORT of loopback
 * share the accounts map, the servers array and a key derived from the configuration constants. A
 * PROV request is an outer packet of type 1 whose attribute 2 holds an encrypted inner packet of
 * type 20001; that packet's attribute 14 is the JSON. The reply is an inner packet of type 20002
 * carrying attributes 12 and 14, encrypted and placed in an outer packet of type 6 with a 2-byte
 * client id that counts up. On a paid PROV login, the first device given is bound to the account.
 * /keepalive checks the password and the bound device, counts each call, and returns its JSON
 * quoted as a JSON string. /sdc keeps the last ping that decrypted. State lasts until reset.
 */
package standin;

import com.nornenix.tech.Tunnel.Friend_ConfigurationConstants;
import com.nornenix.tech.Utilities.Friend_ProtectedEncryption;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.SecretKey;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Stand-in for the provisioning server (the account and subscription service, which can't be
 * had here), on this machine at the provisioning port: PROV by UDP, keep-alive and ping by HTTPS.
 * It decrypts and parses the packets the app sends and answers from the accounts and servers it
 * is given. Every account is unpaid until a test's own call to markPaid: PROV then answers 1004
 * and keep-alive a validity in the past.
 */
public class ProvisioningServer {

    static class Account {
        String password;
        String previousPassword;
        String device;
        long paidUntil;
    }

    private static ProvisioningServer instance;

    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private volatile JSONArray servers = new JSONArray();
    private final SecretKey key;
    private volatile String lastPing;
    private volatile int keepAlives;
    private int nextClientId = 1;

    /**
     * The one server of this process, started on first use.
     */
    public static synchronized ProvisioningServer get() throws Exception {
        if (instance == null) {
            instance = new ProvisioningServer();
        }
        return instance;
    }

    private ProvisioningServer() throws Exception {
        key = Friend_ProtectedEncryption.generateKey(Friend_ConfigurationConstants.ENCRYPTION_PASSWORD,
                Friend_ConfigurationConstants.ENCRYPTION_KEY, Friend_ConfigurationConstants.ENCRYPTION_ALGORITHM);
        InetAddress loopback = InetAddress.getLoopbackAddress();
        DatagramSocket udp = new DatagramSocket(new InetSocketAddress(loopback, Friend_ConfigurationConstants.BASE_PORT));
        Thread thread = new Thread(() -> serveUdp(udp), "ProvisioningServer");
        thread.setDaemon(true);
        thread.start();

        HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, Friend_ConfigurationConstants.BASE_PORT), 10);
        https.setHttpsConfigurator(new HttpsConfigurator(StandInTls.serverContext()));
        https.createContext("/keepalive", exchange -> answer(exchange, keepAlive(body(exchange))));
        https.createContext("/sdc", exchange -> answer(exchange, ping(body(exchange))));
        https.start();
    }

    /**
     * Forgets all accounts and servers.
     */
    public synchronized void reset() {
        accounts.clear();
        servers = new JSONArray();
        lastPing = null;
        keepAlives = 0;
    }

    public void addAccount(String user, String password) {
        Account account = new Account();
        account.password = password;
        accounts.put(user, account);
    }

    public void markPaid(String user, long validUntil) {
        accounts.get(user).paidUntil = validUntil;
    }

    public void markUnpaid(String user) {
        accounts.get(user).paidUntil = 0;
    }

    public void changePassword(String user, String password) {
        Account account = accounts.get(user);
        account.previousPassword = account.password;
        account.password = password;
    }

    public void bindDevice(String user, String device) {
        accounts.get(user).device = device;
    }

    /**
     * The servers the configuration lists, each with the keys the app reads.
     */
    public void setServers(JSONArray servers) {
        this.servers = servers;
    }

    public static JSONObject server(String name, int port, int protocol, String sniList, int tunnelType) {
        JSONObject server = new JSONObject();
        server.put("servername", name);
        server.put("serverip", InetAddress.getLoopbackAddress().getHostAddress());
        server.put("serverport", (long) port);
        server.put("serverprotocol", (long) protocol);
        server.put("servercertificate", StandInTls.CERTIFICATE.certificatePem());
        server.put("snilist", sniList);
        server.put("tunnelType", (long) tunnelType);
        return server;
    }

    /**
     * JSON of the last ping that decrypted, or null.
     */
    public String lastPing() {
        return lastPing;
    }

    /**
     * How many keep-alives have been answered since the last reset.
     */
    public int keepAlives() {
        return keepAlives;
    }

    private void serveUdp(DatagramSocket udp) {
        byte[] buf = new byte[65535];
        while (true) {
            try {
                DatagramPacket request = new DatagramPacket(buf, buf.length);
                udp.receive(request);
                byte[] answer = prov(ByteBuffer.wrap(buf, 0, request.getLength()));
                if (answer != null) {
                    udp.send(new DatagramPacket(answer, answer.length, request.getSocketAddress()));
                }
            } catch (Exception e) {
                System.out.println("ProvisioningServer: " + e);
            }
        }
    }

    /**
     * Attributes of a packet: 2-byte type, 2-byte total length, then type, length and value.
     */
    private static Map<Integer, byte[]> attributes(ByteBuffer in, int expectedType) {
        if (in.remaining() < 4 || (in.getShort() & 0xffff) != expectedType) return null;
        int end = in.position() - 4 + (in.getShort() & 0xffff);
        Map<Integer, byte[]> attributes = new HashMap<>();
        while (in.position() + 4 <= end) {
            int type = in.getShort() & 0xffff;
            byte[] value = new byte[in.getShort() & 0xffff];
            in.get(value);
            attributes.put(type, value);
        }
        return attributes;
    }

    private JSONObject decryptJson(byte[] encrypted) throws Exception {
        byte[] inner = Friend_ProtectedEncryption.decodeFile(key, encrypted);
        Map<Integer, byte[]> attributes = attributes(ByteBuffer.wrap(inner), 20001);
        return (JSONObject) JSONValue.parse(new String(attributes.get(14), "UTF-8"));
    }

    private byte[] prov(ByteBuffer in) throws Exception {
        Map<Integer, byte[]> outer = attributes(in, 1);
        if (outer == null || outer.get(2) == null) return null;
        JSONObject request = decryptJson(outer.get(2));
        String reply = provAnswer((String) request.get("MobileNumber"), (String) request.get("password"),
                (String) request.get("imei")).toJSONString();

        ByteArrayOutputStream inner = new ByteArrayOutputStream();
        attribute(inner, 12, Long.toString(System.nanoTime()).getBytes());
        attribute(inner, 14, reply.getBytes("UTF-8"));
        byte[] encrypted = Friend_ProtectedEncryption.encodeFile(key, packet(20002, inner.toByteArray()));

        ByteArrayOutputStream body = new ByteArrayOutputStream();
        int clientId;
        synchronized (this) {
            clientId = nextClientId++;
        }
        attribute(body, 1, new byte[]{(byte) (clientId >> 8), (byte) clientId});
        attribute(body, 2, encrypted);
        return packet(6, body.toByteArray());
    }

    private JSONObject provAnswer(String user, String password, String device) {
        JSONObject answer = new JSONObject();
        Account account = user == null ? null : accounts.get(user);
        if (account == null || !account.password.equals(password)) {
            boolean changed = account != null && password != null && password.equals(account.previousPassword);
            answer.put("Error", changed ? "1007" : "1000");
        } else if (account.paidUntil <= System.currentTimeMillis()) {
            answer.put("Error", "1004");
        } else {
            if (account.device == null) account.device = device;
            answer.put("serverdetails", servers);
            answer.put("KeepAliveTimer", "30");
            answer.put("MaxRetryAttempts", "3");
            answer.put("DemoActivationDays", "0");
            answer.put("ProxyCount", "1");
            answer.put("ValidityInfo", account.paidUntil);
            answer.put("backupdomainnames", "localhost;");
        }
        return answer;
    }

    private String keepAlive(byte[] body) {
        JSONObject request = (JSONObject) JSONValue.parse(new String(body));
        Account account = accounts.get((String) request.get("username"));
        JSONObject answer = new JSONObject();
        if (account == null || !account.password.equals(request.get("password"))) {
            answer.put("Error", "2011");
        } else if (account.device != null && !account.device.equals(request.get("imei"))) {
            answer.put("Error", "2010");
        } else {
            answer.put("ValidityInfo", account.paidUntil > System.currentTimeMillis()
                    ? account.paidUntil : System.currentTimeMillis() - 24 * 3600 * 1000L);
        }
        keepAlives++;
        // the answer is the JSON text quoted as a JSON string
        return JSONValue.toJSONString(answer.toJSONString());
    }

    private String ping(byte[] body) {
        try {
            lastPing = decryptJson(body).toJSONString();
            return "OK";
        } catch (Exception e) {
            return "BAD";
        }
    }

    private static void attribute(ByteArrayOutputStream out, int type, byte[] value) {
        out.write(type >> 8);
        out.write(type);
        out.write(value.length >> 8);
        out.write(value.length);
        out.write(value, 0, value.length);
    }

    private static byte[] packet(int type, byte[] attributes) {
        int length = attributes.length + 4;
        ByteBuffer packet = ByteBuffer.allocate(length);
        packet.putShort((short) type).putShort((short) length).put(attributes);
        return packet.array();
    }

    private static byte[] body(HttpExchange exchange) throws IOException {
        return exchange.getRequestBody().readAllBytes();
    }

    private static void answer(HttpExchange exchange, String text) throws IOException {
        byte[] bytes = text.getBytes("UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
