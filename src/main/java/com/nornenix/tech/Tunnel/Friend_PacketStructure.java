package com.nornenix.tech.Tunnel;

/**
 * Layout: 2-byte type, 2-byte big-endian total length including this 4-byte header, then
 * attributes of cmd, length and value.
 */
public class Friend_PacketStructure {
	
	
	public static final int MINIMUM_PACKET_LENGTH = 4;
	
	public int prepareMessage(byte[] message, int type){
		message[0] = (byte) ((type >> 8) & 0xff);
		message[1] = (byte) ((type) &0xff);
		message[2] = 0;
		message[3] = MINIMUM_PACKET_LENGTH;
		return MINIMUM_PACKET_LENGTH;
	}
	
	
	/**
	 * Appends at the offset held in the length field. Example: length 4 plus a 3-byte value gives
	 * 4+4+3 = 11. The caller must size the array, since writes are not bounds-checked.
	 */
	public int addAttribute(int cmd, byte[] value,byte[] message){
		int i = twoByteToInt(message,2);
		message[i++] = (byte)(cmd >> 8 & 0xff);
		message[i++] = (byte)(cmd & 0xff);
		message[i++] = (byte) ((value.length >> 8) & 0xff);
		message[i++] = (byte) ((value.length) &0xff);
		
		for(int j=0;j<value.length;j++){
			message[i] = value[j];
			i++;
		}
		message[2] = (byte) ((i >> 8) & 0xff);
		message[3] = (byte) ((i) &0xff);
		
		return i;
	}
	
	public int twoByteToInt(byte[] bytes,int pos){
		// Masking with 0xff stops sign extension, so the result is 0 to 65535.
		int len = bytes[pos] & 0xff;
		len= len<<8;
		len = len | (bytes[pos+1] & 0xff) ;
		return len;
	}
	
	
	/**
	 * Stores only the low 16 bits of val. Each call adds 6 bytes, for example 4 to 10.
	 */
	public int addAttribute(int cmd, int val,byte[] message){
		int i = twoByteToInt(message,2);
		message[i++] = (byte)(cmd >> 8 & 0xff);
		message[i++] = (byte)(cmd & 0xff);
		message[i++] = (byte)(0);
		message[i++] = (byte) 2;
		message[i++] = (byte) ((val >> 8) & 0xff);
		message[i++] = (byte) ((val) &0xff);		
		message[2] = (byte) ((i >> 8) & 0xff);
		message[3] = (byte) ((i) &0xff);
		
		return i;
	}
	
	public String bytesToHex(byte[] bytes) {
	    char[] hexArray = "0123456789ABCDEF".toCharArray();
	    char[] hexChars = new char[bytes.length * 2];
	    for ( int j = 0; j < bytes.length; j++ ) {
	        int v = bytes[j] & 0xFF;
	        hexChars[j * 2] = hexArray[v >>> 4];
	        hexChars[j * 2 + 1] = hexArray[v & 0x0F];
	    }
	    return new String(hexChars);
	}
	

}
