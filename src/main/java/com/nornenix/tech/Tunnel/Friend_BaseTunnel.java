package com.nornenix.tech.Tunnel;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;

import com.nornenix.tech.Provisioning.Friend_Information;

import opt.log.OmLogger;
import opt.packet.Packet;
import opt.selector.OmSelector;

/**
 * UDP over HTTP: datagrams from a local client go out through HTTP-wrapped TCP slots to the
 * config's remote, addressed to the config's server; answers come back through the slots.
 */
public class Friend_BaseTunnel {

    /**
     * One slot per client child; a slot that closes puts its replacement at the same index.
     */
    public static Friend_MultiHttpInterface[] tunnelInterface;

    private final Friend_Config config;
    private DatagramSocket client;

    public Friend_BaseTunnel(Friend_Config config) {
        this.config = config;
    }

    /**
     * Opens the local UDP socket and connects the slots, then forwards what the local client sends.
     */
    public void start() throws IOException {
        Friend_Http.setConfigurationData(new Friend_HttpConfig());
        client = new DatagramSocket(new InetSocketAddress(config.getLocalIp(), config.getLocalPort()));
        Friend_MultiHttpInterface.setDetails(config, client);

        tunnelInterface = new Friend_MultiHttpInterface[config.getClientChildCount()];
        for (int sId = 0; sId < tunnelInterface.length; sId++) {
            SocketChannel socket = SocketChannel.open();
            socket.socket().bind(new InetSocketAddress("0.0.0.0", 0));
            tunnelInterface[sId] = new Friend_MultiHttpInterface(false, sId);
            tunnelInterface[sId].setReceiveTimeout(60);
            tunnelInterface[sId].setSocketCloseTimeout(3000);
            tunnelInterface[sId].setConnectIpPort(config.getRemoteIp(), config.getRemotePort());
            OmSelector.registerRequest(socket, tunnelInterface[sId]);
        }

        Thread reader = new Thread(this::forwardClientData, "Friend_BaseTunnel");
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * Each datagram takes the next connected slot; with none connected it is dropped.
     */
    private void forwardClientData() {
        byte[] buf = new byte[65535];
        int next = 0;
        while (!client.isClosed()) {
            DatagramPacket dp = new DatagramPacket(buf, buf.length);
            try {
                client.receive(dp);
            } catch (IOException e) {
                break;
            }
            Friend_MultiHttpInterface slot = null;
            for (int i = 0; i < tunnelInterface.length && slot == null; i++) {
                Friend_MultiHttpInterface candidate = tunnelInterface[next++ % tunnelInterface.length];
                if (candidate.isConnected()) {
                    slot = candidate;
                }
            }
            if (slot == null) {
                OmLogger.logger.warn("No connected slot, datagram dropped");
                continue;
            }
            slot.setClientAddress(dp.getAddress());
            slot.setClientPort(dp.getPort());

            byte[] data = Friend_Information.createAppDataInfo(buf, 0, dp.getLength());
            data = Friend_Information.addHeader(data, config.getServerIp(), config.getServerPort(), Friend_HeaderFormat.ProtocolType.PROTOCOL_UDP_SOCKET.protocol, Friend_HeaderFormat.ActionType.ACTION_FORWARD.action);
            Packet wrapped = new Packet(data.length * 2 + 256);
            slot.http.httpWrapClientSide(new Packet(data, 0, data.length), wrapped);
            slot.sendData(wrapped.buffer, wrapped.bufferOffset, wrapped.length());
        }
    }
}
