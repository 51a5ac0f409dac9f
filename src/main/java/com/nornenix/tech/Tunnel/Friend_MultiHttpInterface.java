package com.nornenix.tech.Tunnel;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

import com.nornenix.tech.Provisioning.Friend_Information;

import opt.log.OmLogger;
import opt.packet.Packet;
import opt.packet.ReceivedPacket;
import opt.packet.SendPacket;
import opt.selector.OmInterface;
import opt.selector.OmSelector;

/**
 * One instance serves each tunnel slot. Incoming HTTP-wrapped data is unwrapped and forwarded as
 * UDP datagrams to the client address and port.
 */
public class Friend_MultiHttpInterface extends OmInterface {

	private int nRecv = 0;
	
	private boolean connectionStatus = false;
	
	/**
	 * These are shared by every instance. setDetails must run before any connect, receive or close
	 * uses them.
	 */
	public static Friend_Config config;
	
	public static DatagramSocket client;
	
	InetAddress clientAddress;
	
	int clientPort;
	
	public static AtomicLong connectedSocket  = new AtomicLong(0);
	
	public static AtomicLong receivedCounter = new AtomicLong(0);	
	
	public Friend_MultiHttpInterface(boolean isserver,int sId) {
		super(isserver,sId);		
	}
	
	
	/**
	 * Http Wrap and Unwrapper
	 * 
	 */
	Friend_Http http = new Friend_Http(Friend_Http.HttpHeaderType.HTTP_HEADER_1);
	

	
	
	public void setClientPort(int port){
		this.clientPort = port;
	}
	
	
	public void setClientAddress(InetAddress clientAddress){
		this.clientAddress = clientAddress;
	}
	
	
	public static void setDetails(Friend_Config configl,DatagramSocket clientl) {		
		config = configl;
		client = clientl;
	}
	
	/**
	 * Process Data
	 * 
	 */
	@Override
	public void processData(ReceivedPacket src) {
		// The packet is parsed as an HTTP message, reset, then unwrapped. Only the unwrapped
		// payload is forwarded.
		OmLogger.logger.info( "---------Received Data of length ["
				+ src.receivedLength + "] from [" + src.remoteAddress+ "]------");
		receivedCounter.incrementAndGet(); 
		
		this.nRecv++;
		
		OmLogger.logger.info("******** Stats ..Connected Count ["+connectedSocket.get()+"] and receivedCounter ["+receivedCounter.get()+"]");
		OmLogger.logger.info("SET HTTP MSG : "+http.setHttpMsg(src));
		src.reset();
		OmLogger.logger.info("UNWRAP : "+http.httpUnWrapClientSide(src));
		
		// Copies just the payload range, so the datagram length equals the unwrapped length.
		byte[] buf = Arrays.copyOfRange(src.buffer, src.bufferOffset, src.bufferOffset+src.length());
		try {
			DatagramPacket dp = new DatagramPacket(buf, buf.length);
			// The client address and port must be set before data arrives.
			dp.setAddress(clientAddress);
			dp.setPort(clientPort);
			
			client.send(dp);
		} catch (IOException e) {
			// A failed send drops this datagram with no retry.
			e.printStackTrace();
		}		
	}

	/**
	 * SendData
	 * 
	 */
	@Override
	public void sendData(byte[] src,int offset,int length) {
		OmLogger.logger.info("SID [" + this.getId()+ "] Sending Data Length [" + length+ "]");		
		// Each call allocates a fresh 8192-byte packet aimed at this interface's connect IP and
		// port.
		SendPacket sendPacket = new SendPacket(8192);
		sendPacket.sendToIp = this.connectIp;
		sendPacket.sendToPort = this.connectPort;
		sendPacket.appendInEnd(src, offset, length);	
		addDataForSending(sendPacket);		
	}
	
	@Override
	public void sendData(SendPacket sendPacket) {
		OmLogger.logger.info("SID [" + this.getId()+ "] Sending Data Length [" + sendPacket.length()+ "]");		
		addDataForSending(sendPacket);
	}	
	
	@Override
	public void receiveTimeout(){
	}


	@Override
	public void socketConnected() {
		OmLogger.logger.info("Connection estabished");		

		String serverIp = config.getServerIp();
		int port = config.getServerPort();
		// The first packet carries the server IP and port from config. It is HTTP-wrapped into a
		// 4096-byte packet.
		byte[] first = Friend_Information.createFirstPacket();
		first = Friend_Information.addHeader(first, serverIp, port, Friend_HeaderFormat.ProtocolType.PROTOCOL_UDP_SOCKET.protocol, Friend_HeaderFormat.ActionType.ACTION_FORWARD.action);
		Packet desc = new Packet(4096);
		Packet src = new Packet(first,0, first.length);
		this.http.httpWrapClientSide(src, desc);
		this.sendData(desc.buffer, desc.bufferOffset, desc.length());
		// Marked connected only after the first packet is queued.
		this.connectionStatus = true;
		
	}
	
	
	@Override
	public void close() {
		super.close();
		String remoteIp = config.getRemoteIp();
		int remotePort = config.getRemotePort();		
		SocketChannel socket = null;
		try {
			socket = SocketChannel.open();
			socket.socket().bind(new InetSocketAddress("0.0.0.0", 0));
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		
		// The replacement takes the same slot index, so lookups through tunnelInterface reach the
		// new instance.
		int sId = this.getSpecialMeaning();
		Friend_BaseTunnel.tunnelInterface[sId] = new Friend_MultiHttpInterface(false,sId);
		Friend_BaseTunnel.tunnelInterface[sId].setReceiveTimeout(60);
		Friend_BaseTunnel.tunnelInterface[sId].setSocketCloseTimeout(3000);
		Friend_BaseTunnel.tunnelInterface[sId].setConnectIpPort(remoteIp, remotePort);		
		OmLogger.logger.info("Socket : ["+sId+"] disconnected");
		OmLogger.logger.info("Reconnecting to ["+remoteIp+":"+remotePort+"]");
		
		// The reconnect targets the remote IP and port. It uses a new channel bound to any local
		// port.
		OmSelector.registerRequest(socket, Friend_BaseTunnel.tunnelInterface[sId]);
	}
	

	public boolean isConnected(){
		return connectionStatus;
	}
}
