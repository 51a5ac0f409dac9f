/*
 * Reads an 8-byte routing header from either a raw byte array or a Packet: a 4-byte IPv4 address
 * at offset 0, a 2-byte port at offset 4, a protocol byte at 6 and an action byte at 7. Each
 * parser first checks that the input is long enough to hold its own field and otherwise returns
 * null, -1 or the matching NONE constant. The two enums map single bytes to named values and fall
 * back to NONE for unknown codes. The Packet overloads read relative to bufferOffset rather than
 * from the start of the backing array.
 */
package com.nornenix.tech.Tunnel;

import opt.packet.Packet;
import opt.utils.Utils;

public class Friend_HeaderFormat {
    /**
     * Total header length, one past ACTION_INDEX.
     */
    public static final int HEADER_FORMAT_SIZE = 8;

    private static final int IP_INDEX = 0;
    private static final int PORT_INDEX = 4;

    private static final int PROTOCOL_INDEX = 6;
    private static final int ACTION_INDEX = 7;

    public enum ProtocolType
    {
        PROTOCOL_NONE(0x0), PROTOCOL_UDP_SOCKET(0x1), PROTOCOL_TCP_SOCKET(0x2),
        PROTOCOL_SSL_SOCKET(0x3), PROTOCOL_HTTP_SOCKET(0x4), PROTOCOL_HTTPS_SOCKET(0x5), PROTOCOL_PSEUDO_SSL_SOCKET(0x6);

        public final int protocol;
        ProtocolType(int type) {
            protocol = type;
        }

        /**
         * Linear search over the constants. A byte such as 0x7, or any negative byte, matches
         * nothing and gives PROTOCOL_NONE.
         */
        public static ProtocolType getProtocolType(byte type)
        {
            for (ProtocolType s : values())
            {
                if(type == s.protocol)
                    return s;
            }

            return  PROTOCOL_NONE;
        }
    }
    public enum ActionType
    {
        ACTION_NONE(0x0), ACTION_ECHO_INSTANT(0x1), ACTION_DROP(0x2),
        ACTION_FORWARD(0x3), ACTION_ECHO_AFTER_TIME(0x4), ACTION_FORWARD_PROVISIONING_PROXY(0x5), ACTION_FORWARD_BALANCE_PROXY(0x6),
        ACTION_FORWARD_SIGNALING_PROXY(0x7);

        public final int action;
        ActionType(int type) {
            action = type;
        }

        /**
         * Same lookup as for protocols; for example 0x8 or a negative byte gives ACTION_NONE.
         */
        public static ActionType getActionType(byte type)
        {
            for (ActionType s : values())
            {
                if(type == s.action)
                    return s;
            }

            return  ACTION_NONE;
        }
    }
    /**
     * The check only asks for the IP field's own 4 bytes, so a 4-byte array parses even though it
     * is shorter than the full header.
     */
    public static String parseIp(byte []parseData)
    {
        if(parseData.length < 4)
            return null;

        return Utils.fourByteToIp(parseData, IP_INDEX);
    }

    public static String parseIp(Packet p)
    {
        if(p.length() < 4)
            return null;

        return Utils.fourByteToIp(p.buffer, p.bufferOffset + IP_INDEX);
    }
    /**
     * Needs bytes 4 and 5, so at least 6 bytes; shorter input gives -1.
     */
    public static int parsePort(byte []parseData)
    {
        if(parseData.length < 6)
            return -1;
        return Utils.twoByteToInt(parseData, PORT_INDEX);
    }
    public static int parsePort(Packet p)
    {
        if(p.length() < 6)
            return -1;
        return Utils.twoByteToInt(p.buffer, p.bufferOffset + PORT_INDEX);
    }
    public static  ProtocolType parseProtocol(byte []parseData)
    {
        if(parseData.length < 7)
            return ProtocolType.PROTOCOL_NONE;
        return ProtocolType.getProtocolType(parseData[PROTOCOL_INDEX]);
    }
    public static  ProtocolType parseProtocol(Packet p)
    {
        if(p.length() < 7)
            return ProtocolType.PROTOCOL_NONE;
        return ProtocolType.getProtocolType(p.buffer[p.bufferOffset + PROTOCOL_INDEX]);
    }
    public static  ActionType parseAction(byte []parseData)
    {
        if(parseData.length < 8)
            return ActionType.ACTION_NONE;
        return ActionType.getActionType(parseData[ACTION_INDEX]);
    }
    public static  ActionType parseAction(Packet p)
    {
        if(p.length() < 8)
            return ActionType.ACTION_NONE;
        return ActionType.getActionType(p.buffer[p.bufferOffset + ACTION_INDEX]);
    }

}
