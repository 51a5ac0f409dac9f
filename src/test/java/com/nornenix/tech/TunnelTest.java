package com.nornenix.tech;

import static org.junit.Assert.*;

import com.nornenix.tech.Tunnel.Friend_BaseTunnel;
import com.nornenix.tech.Tunnel.Friend_Config;
import com.nornenix.tech.Tunnel.Friend_HeaderFormat;
import com.nornenix.tech.Tunnel.Friend_Http;
import com.nornenix.tech.Tunnel.Friend_HttpConfig;
import com.nornenix.tech.Tunnel.Friend_HttpWrapUnwrap;
import com.nornenix.tech.Tunnel.Friend_MultiHttpInterface;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;

import opt.packet.Packet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.HttpRelay;

/**
 * UDP over HTTP through the relay, and the HTTP wrapping it rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class TunnelTest {
    final InetAddress loopback = InetAddress.getLoopbackAddress();

    static void waitFor(long timeoutMs, java.util.function.BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }

    /**
     * A tunnel server stand-in: answers each type 2 packet's data (attribute 2) as it is.
     */
    DatagramSocket echoServer() throws Exception {
        DatagramSocket echo = new DatagramSocket(0, loopback);
        Thread thread = new Thread(() -> {
            byte[] buf = new byte[65535];
            while (true) {
                try {
                    DatagramPacket in = new DatagramPacket(buf, buf.length);
                    echo.receive(in);
                    ByteBuffer packet = ByteBuffer.wrap(buf, 0, in.getLength());
                    if (packet.getShort() != 2) continue;
                    int end = packet.getShort();
                    while (packet.position() < end) {
                        int type = packet.getShort();
                        byte[] value = new byte[packet.getShort()];
                        packet.get(value);
                        if (type == 2) echo.send(new DatagramPacket(value, value.length, in.getSocketAddress()));
                    }
                } catch (Exception e) {
                    return;
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
        return echo;
    }

    Friend_Config startTunnel(HttpRelay relay, DatagramSocket echo) throws Exception {
        Friend_Config config = new Friend_Config();
        try (DatagramSocket free = new DatagramSocket(0, loopback)) {
            config.setLocalPort(free.getLocalPort());
        }
        config.setLocalIp("127.0.0.1");
        config.setClientChildCount(2);
        config.setRemoteIp("127.0.0.1");
        config.setRemotePort(relay.port);
        config.setServerIp("127.0.0.1");
        config.setServerPort(echo.getLocalPort());
        new Friend_BaseTunnel(config).start();
        waitFor(5000, () -> Arrays.stream(Friend_BaseTunnel.tunnelInterface).allMatch(Friend_MultiHttpInterface::isConnected));
        return config;
    }

    @Test
    public void datagramGoesThroughTheRelayAndTheAnswerComesBack() throws Exception {
        Friend_Config config = startTunnel(new HttpRelay(), echoServer());
        try (DatagramSocket client = new DatagramSocket()) {
            client.setSoTimeout(5000);
            for (String text : new String[]{"hello", "again"}) {
                client.send(new DatagramPacket(text.getBytes(), text.length(), loopback, config.getLocalPort()));
                DatagramPacket answer = new DatagramPacket(new byte[100], 100);
                client.receive(answer);
                assertEquals(text, new String(answer.getData(), 0, answer.getLength()));
            }
        }
    }

    @Test
    public void closedSlotIsReplacedAndReconnects() throws Exception {
        HttpRelay relay = new HttpRelay();
        startTunnel(relay, echoServer());
        Friend_MultiHttpInterface old = Friend_BaseTunnel.tunnelInterface[0];
        waitFor(5000, () -> relay.connections.size() == 2);
        for (java.net.Socket socket : relay.connections) socket.close();
        waitFor(5000, () -> Friend_BaseTunnel.tunnelInterface[0] != old && Friend_BaseTunnel.tunnelInterface[0].isConnected());
        waitFor(5000, () -> relay.connections.size() == 2);
    }

    static String unwrap(Friend_Http.HttpHeaderType type, Packet message) {
        Friend_Http receiver = new Friend_Http(type);
        receiver.setHttpMsg(message);
        Packet out = new Packet(1024);
        return receiver.httpUnWrapClientSide(out) < 0 ? null : new String(out.buffer, out.bufferOffset, out.length());
    }

    static Packet wrap(Friend_Http.HttpHeaderType type, String text) {
        Packet wrapped = new Packet(1024);
        new Friend_Http(type).httpWrapClientSide(new Packet(text.getBytes(), 0, text.length()), wrapped);
        return wrapped;
    }

    @Test
    public void unwrapTakesPlainAndBase64MessagesAndRefusesOthers() {
        Friend_Http.setConfigurationData(new Friend_HttpConfig());
        Packet plain = wrap(Friend_Http.HttpHeaderType.HTTP_HEADER_1, "plain data");
        assertTrue(new String(plain.buffer, 0, plain.length()).startsWith("POST /tunnel HTTP/1.1"));
        assertEquals("plain data", unwrap(Friend_Http.HttpHeaderType.HTTP_HEADER_1, plain));
        Packet base64 = wrap(Friend_Http.HttpHeaderType.HTTP_BASE64_HEADER_1, "\u0001binary\u0002");
        assertTrue(new String(base64.buffer, 0, base64.length()).contains("AWJpbmFyeQI="));
        assertEquals("\u0001binary\u0002", unwrap(Friend_Http.HttpHeaderType.HTTP_HEADER_1, base64));
        assertNull(unwrap(Friend_Http.HttpHeaderType.HTTP_HEADER_1, new Packet("no delimiters here".getBytes(), 0, 18)));
        String random = "POST /random HTTP/1.1\r\nRandom: random data\r\n--rnd--\r\n";
        assertEquals("random data", unwrap(Friend_Http.HttpHeaderType.HTTP_HEADER_1, new Packet(random.getBytes(), 0, random.length())));
    }

    @Test
    public void unwrapWaitsForTheRestOfAMessageAndKeepsTheNextOne() {
        Friend_Http.setConfigurationData(new Friend_HttpConfig() {
            @Override
            public String getHttpBase64HeaderEndDelimeter() {
                return "\r\n$\r\n";
            }
        });
        Friend_Http receiver = new Friend_Http(Friend_Http.HttpHeaderType.HTTP_HEADER_1);
        Packet plain = wrap(Friend_Http.HttpHeaderType.HTTP_HEADER_1, "plain data");
        receiver.setHttpMsg(new Packet(plain.buffer, 0, 70));
        assertEquals(-1, receiver.httpUnWrapClientSide(new Packet(1024)));
        receiver.setHttpMsg(new Packet(plain.buffer, 70, plain.length() - 70));
        receiver.setHttpMsg(wrap(Friend_Http.HttpHeaderType.HTTP_BASE64_HEADER_1, "one"));
        receiver.setHttpMsg(wrap(Friend_Http.HttpHeaderType.HTTP_BASE64_HEADER_1, "two"));
        for (String expected : new String[]{"plain data", "one", "two"}) {
            Packet out = new Packet(1024);
            assertTrue(receiver.httpUnWrapClientSide(out) > 0);
            assertEquals(expected, new String(out.buffer, out.bufferOffset, out.length()));
        }
        Friend_Http.setConfigurationData(new Friend_HttpConfig());
    }

    @Test
    public void headerFormatReadsTheEightByteHeaderAndRefusesShortInput() {
        byte[] header = {10, 0, 0, (byte) 200, 0x1f, (byte) 0x90, 1, 3};
        Packet packet = new Packet(header, 0, 8);
        assertEquals("10.0.0.200", Friend_HeaderFormat.parseIp(header));
        assertEquals("10.0.0.200", Friend_HeaderFormat.parseIp(packet));
        assertEquals(8080, Friend_HeaderFormat.parsePort(header));
        assertEquals(8080, Friend_HeaderFormat.parsePort(packet));
        assertEquals(Friend_HeaderFormat.ProtocolType.PROTOCOL_UDP_SOCKET, Friend_HeaderFormat.parseProtocol(header));
        assertEquals(Friend_HeaderFormat.ActionType.ACTION_FORWARD, Friend_HeaderFormat.parseAction(packet));

        byte[] seven = Arrays.copyOf(header, 7);
        assertEquals(Friend_HeaderFormat.ProtocolType.PROTOCOL_UDP_SOCKET, Friend_HeaderFormat.parseProtocol(seven));
        assertEquals(Friend_HeaderFormat.ActionType.ACTION_NONE, Friend_HeaderFormat.parseAction(seven));
        assertEquals(Friend_HeaderFormat.ActionType.ACTION_NONE, Friend_HeaderFormat.parseAction(new Packet(seven, 0, 7)));
        assertEquals(Friend_HeaderFormat.ProtocolType.PROTOCOL_NONE, Friend_HeaderFormat.parseProtocol(Arrays.copyOf(header, 6)));
        byte[] three = {1, 2, 3};
        assertNull(Friend_HeaderFormat.parseIp(three));
        assertEquals(-1, Friend_HeaderFormat.parsePort(new Packet(three, 0, 3)));
        assertEquals(Friend_HeaderFormat.ProtocolType.PROTOCOL_NONE, Friend_HeaderFormat.parseProtocol(new Packet(three, 0, 3)));
    }

    @Test
    public void httpMessageHeadersAndChunkedBodyAreReadToTheEnd() {
        Friend_HttpWrapUnwrap message = new Friend_HttpWrapUnwrap();
        message.setHttpMessage("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\nContent-Type: text/plain\r\n\r\n");
        assertEquals(Friend_HttpWrapUnwrap.MSG_STATE.DATA, message.getMsgState());
        message.setHttpMessage("9\r\nXXpayload\r\n");
        assertEquals(Friend_HttpWrapUnwrap.MSG_STATE.DATA, message.getMsgState());
        message.setHttpMessage("0\r\n\r\n");
        assertEquals(Friend_HttpWrapUnwrap.MSG_STATE.END, message.getMsgState());
        assertEquals("payload", message.getFinalMessage());

        message = new Friend_HttpWrapUnwrap();
        message.setHttpMessage("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n");
        message.setHttpMessage("10\r\nXXsixteen-bytes!\r\n");
        assertEquals(Friend_HttpWrapUnwrap.MSG_STATE.DATA, message.getMsgState());
        message.setHttpMessage("9\r\nXXpayload\r\n0\r\n\r\n");
        assertEquals("sixteen-bytes!payload", message.getFinalMessage());

        message = new Friend_HttpWrapUnwrap();
        message.setHttpMessage("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n9\r\nXXpayload\r\n0\r\n\r\n");
        assertEquals(Friend_HttpWrapUnwrap.MSG_STATE.END, message.getMsgState());
        assertEquals("payload", message.getFinalMessage());
    }
}
