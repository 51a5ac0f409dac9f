/*
 * Builds and parses the binary messages of a provisioning exchange with a server, and turns the
 * server's JSON reply into a Friend_ServerConfig plus stored preferences. On the outgoing side,
 * createProvInfo wraps the encrypted JSON from prepareProvInfo in a Friend_PacketStructure
 * message. createRegistrarInfo, createAppDataInfo and createFirstPacket build their messages the
 * same way, and each trims its buffer to the two-byte length at offset 2. On the incoming side,
 * receiveProvInfo and receiveRegistrarInfo walk type-length-value attributes starting at
 * MINIMUM_PACKET_LENGTH; a provisioning payload goes to processProvInfo, which decrypts it, pulls
 * out the JSON, parses it with newParsingProvInfo and saves it so fetchServerConfig can rebuild
 * the config later. The static clientId links the two sides: the receive methods set it and every
 * builder sends it as attribute 1.
 */
package com.nornenix.tech.Provisioning;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.nornenix.tech.Tunnel.Friend_ConfigurationConstants;
import com.nornenix.tech.Tunnel.Friend_HeaderFormat;
import com.nornenix.tech.Tunnel.Friend_PacketStructure;
import com.nornenix.tech.Utilities.Friend_PrefManager;
import com.nornenix.tech.ssldroid.TcpProxyServerThread;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import opt.log.OmLogger;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class Friend_Information {

    /**
     * Written from attribute 1 of replies and read by every outer-message builder as attribute 1.
     * createProvInfo resets it to 0, and so does receiveProvInfo whenever its result is non-zero.
     */
    public static int clientId = 0;

    /**
     * Prints the first len bytes as two-digit lowercase hex, each followed by a space, and starts
     * a new line before every WIDTH bytes, so the text opens with a newline. For example {0x0A,
     * 0xFF} gives "\n0a ff ". Any exception, such as len larger than buf, returns a fixed failure
     * text instead.
     */
    public static String printHexDump(byte[] buf, int len) {
        try {
            StringBuilder str = new StringBuilder();

            for (int i = 0; i < len; i++) {
                if (i % WIDTH == 0) {
                    str.append("\n");
                }

                // Masking with 0xFF turns a signed byte such as -1 into 255, so %02x prints "ff"
                // and not a sign-extended value.
                int cur = buf[i] & 0xFF;
                str.append(String.format("%02x ", cur));
            }

            return str.toString();
        } catch (Exception e) {
            return "failed to print hexdump";
        }
    }

    /**
     * Number of bytes printed per hex-dump line.
     */
    private static final int WIDTH = 20;

	public static byte[] addHeader(byte[] data, String dst, int dstPort, int proto, int action) {
        try {
            //Add dest address
            OmLogger.logger.info("ng", "Stuffing SIP Proxy Header");
            OmLogger.logger.info("ng", "Original Length : " + data.length);
            OmLogger.logger.info("ng", "IsFirstPacket : " + TcpProxyServerThread.isFirstPacket);

            int i = 0;
            // The header is a fixed 8 bytes: four address bytes, two port bytes, one protocol byte
            // and one action byte.
            int len = data.length + 8;
            byte addr[] = new byte[len];

            String[] bytes = dst.split("\\.");

            // Each dotted part goes through Integer.parseInt and is then cast down to a single
            // byte.
            for (int j = 0; j < bytes.length; j++) {
                addr[i++] = (byte) Integer.parseInt(bytes[j]);
            }

            //Copy destination port in big endian form
            addr[i++] = (byte) ((dstPort >> 8) & 0xFF);
            addr[i++] = (byte) (dstPort & 0xFF);

            //Add protocol
            addr[i++] = (byte) (proto & 0xFF);

            //Add action
            addr[i++] = (byte) (action & 0xFF);

            OmLogger.logger.info("Value of i : " + i);

            if (action == Friend_HeaderFormat.ActionType.ACTION_FORWARD.action) {
                OmLogger.logger.info("ng", "ACTION_FORWARD");
            }

            // The payload starts right after the header, at index 8 when dst has four parts.
            System.arraycopy(data, 0, addr, i, data.length);
            OmLogger.logger.info("ng", "Length of data copied: " + data.length + " bytes");

            OmLogger.logger.info("ng", "Final Length : " + addr.length);
            return addr;

        } catch (Exception e) {
            OmLogger.logger.info("ng", "Add Header Exception:" + Log.getStackTraceString(e));
            return null;
        }
    }


    /**
     * Serialises the device and credential fields as UTF-8 JSON. It then builds a type-20001
     * message with Friend_PacktUtil in a 2048-byte buffer, holding a timestamp, a destination
     * address and the JSON as attributes 12, 13 and 14. It returns the encryption of the packet's
     * first len bytes, where len is read from offset 2. The version name comes from the package
     * manager, falls back to "1.0.0" when the package is not found, and fills both app_version and
     * version. processProvInfo reads attributes with the same numbers (12 and 14) from type-20002
     * messages.
     */
    public static byte[] prepareProvInfo(Context context, String mobileNo, String pass, String ima) {
        PackageInfo packageInfo;

        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException exception) {
            packageInfo = null;
            exception.printStackTrace();
        }
        String name;

        if (packageInfo != null) {
            name = packageInfo.versionName;
        } else {
            name = "1.0.0";
        }
        JSONObject obj = new JSONObject();

        String model = Build.MODEL;
        int ver = -1;
        OmLogger.logger.info("Information", "Mobile No ====" + mobileNo);
        Log.d("Information", "IMEI sending ===" + ima + " ver :" + ver);

        obj.put("MobileNumber", mobileNo);
        obj.put("imei", ima);
        obj.put("app_version", name);//version
        OmLogger.logger.info("Inforation", "Password ====" + "****");
        obj.put("password", pass);
        obj.put("platform", "androidx");
        obj.put("country", "IN");
        obj.put("version", name);
        obj.put("serverVersion", "1");
        obj.put("isp", "Etisalat");
        obj.put("isModeEnabled", "1");
        obj.put("deviceDetails", model);
        obj.put("nsk", "1");
        obj.put("package", context.getApplicationContext().getPackageName());
        String fingerPrint = Build.FINGERPRINT;
        // Only the first 10 characters of the build fingerprint are sent as buildNumber; a shorter
        // fingerprint is sent whole.
        if (fingerPrint.length() > 10) {
            fingerPrint = fingerPrint.substring(0, 10);
        }
        obj.put("buildNumber", fingerPrint);

        StringWriter out = new StringWriter();
        try {
            obj.writeJSONString(out);
        } catch (IOException e2) {

            e2.printStackTrace();
        }
        String jsonText = out.toString();

        byte[] message = null;
        try {
            message = jsonText.getBytes("utf-8");
        } catch (UnsupportedEncodingException uee) {
            uee.printStackTrace();
        }
        // Log a copy with the password masked
        JSONObject logObj = new JSONObject(obj);
        // Only the copy used for logging is masked; message was already encoded from obj, so the
        // real password is what gets sent.
        logObj.put("password", "****");
        OmLogger.logger.info("[JSON TEXT] :: " + logObj.toJSONString());

        // This is a fixed working buffer; only the first len bytes, read back from offset 2 after
        // all attributes are added, are encrypted.
        byte[] packet = new byte[2048];

        //Create empty packet
        int msgType = 20001;
        Friend_PacktUtil.prepareMessage(packet, msgType);

        //insert attributes
        String timeStamp = System.currentTimeMillis() + "";
        // The timestamp is the current epoch milliseconds written as a decimal string, sent as
        // attribute 12.
        byte[] attrTimeStamp = timeStamp.getBytes();
        Friend_PacktUtil.addAttr(12, attrTimeStamp, packet);

        String destIp = "203.0.113.12";
        byte[] attrDestIp = destIp.getBytes();
        Friend_PacktUtil.addAttr(13, attrDestIp, packet);
        Friend_PacktUtil.addAttr(14, message, packet);

        // The length is read only after the last addAttr, so it covers all three attributes.
        int len = Friend_PacktUtil.twoByteToInt(packet, 2);
        byte[] encryptedData = Friend_PacktUtil.encrypt(packet, len);

        System.out.println("message" + message.length);
        OmLogger.logger.info("[HEX-DUMP] : " + printHexDump(encryptedData, encryptedData.length));
        return encryptedData;
    }


    /**
     * Builds an outer message in a 65535-byte buffer. PROV gives type 1 with clientId as attribute
     * 1 and the encrypted bytes from prepareProvInfo as attribute 2. SETTINGS_UPDATE gives type 3
     * with attribute 1, plus attribute 5 set to 1 and attribute 6 set to 20000.
     */
    public static byte[] createProvInfo(Context context, Friend_ConfigurationConstants.MessageType mt, String mobileNo, String pass, String ima) {
        byte[] pktToSend = new byte[65535];

        Friend_PacketStructure mPacketStructure = new Friend_PacketStructure();
        // The id is reset before building, so both message kinds carry id 0. Later builders also
        // send 0 until a reply sets a new id.
        clientId = 0;

        if (mt == Friend_ConfigurationConstants.MessageType.PROV) {
            mPacketStructure.prepareMessage(pktToSend, 1);
            mPacketStructure.addAttribute(1, clientId, pktToSend);

            //Add message payload
            mPacketStructure.addAttribute(2, prepareProvInfo(context, mobileNo, pass, ima), pktToSend);
        } else if (mt == Friend_ConfigurationConstants.MessageType.SETTINGS_UPDATE) {
            mPacketStructure.prepareMessage(pktToSend, 3);
            mPacketStructure.addAttribute(1, clientId, pktToSend);
            mPacketStructure.addAttribute(5, 1, pktToSend);
            mPacketStructure.addAttribute(6, 20000, pktToSend);
        }

        // Trims the buffer to the message length stored at offset 2, so the unused tail of the
        // buffer is not returned.
        pktToSend = Arrays.copyOfRange(pktToSend, 0, mPacketStructure.twoByteToInt(pktToSend, 2));
        return pktToSend;
    }

    /**
     * For REGISTRAR, builds a type-7 message with the current clientId as attribute 1 and the
     * address bytes, in the platform default charset, as attribute 2. Unlike createProvInfo, it
     * does not reset clientId. receiveRegistrarInfo reads attribute 2 back from a type-8 reply.
     */
    public static byte[] createRegistrarInfo(Friend_ConfigurationConstants.MessageType mt, String registrarAddress) {
        byte[] pktToSend = new byte[65535];

        Friend_PacketStructure mPacketStructure = new Friend_PacketStructure();

        if (mt == Friend_ConfigurationConstants.MessageType.REGISTRAR) {
            mPacketStructure.prepareMessage(pktToSend, 7);
            mPacketStructure.addAttribute(1, clientId, pktToSend);

            //Add registrar address
            mPacketStructure.addAttribute(2, registrarAddress.getBytes(), pktToSend);
        }

        pktToSend = Arrays.copyOfRange(pktToSend, 0, mPacketStructure.twoByteToInt(pktToSend, 2));
        return pktToSend;
    }

    /**
     * Parses the provisioning JSON into a Friend_ServerConfig and, as a side effect, writes the
     * retry count, keep-alive time, domain list and validity state through Friend_PrefManager. A
     * null json sets errorCode to -1. An "Error" string is parsed into errorCode and returned
     * before any preference is written. Otherwise errorCode keeps the value Friend_ServerConfig
     * starts with, which callers compare with 0. Each entry of serverdetails then becomes one
     * Friend_ServerDetails.
     */
    public static Friend_ServerConfig newParsingProvInfo(String json, Context context) {
        Friend_ServerConfig cfg = new Friend_ServerConfig();

        if (json == null) {
            OmLogger.logger.info("ng", "Response is NULL");
            cfg.errorCode = -1;
            return cfg;
        }

        Friend_PrefManager pf = new Friend_PrefManager(context);

        // Declared outside the try so the server loop below runs only if parsing reached
        // serverdetails; a ParseException leaves it null and the config gets no servers.
        JSONArray msg = null;
        OmLogger.logger.info("Information", "Server Detail ====" + msg);
        try {

            JSONParser parser = new JSONParser();

            JSONObject obj = (JSONObject) parser.parse(json);
            // Error arrives as a string; for example "3" becomes errorCode 3.
            String error = (String) obj.get("Error");

            if (error != null) {
                OmLogger.logger.info("[Error] : " + error);
                cfg.errorCode = Integer.parseInt(error);

                //if parsing is error, then return
                return cfg;
            }

            msg = (JSONArray) obj.get("serverdetails");
            String KeepAliveTimer = (String) obj.get("KeepAliveTimer");

            String MaxRetryAttempts = (String) obj.get("MaxRetryAttempts");

            String DemoActivationDays = (String) obj.get("DemoActivationDays");

            String ProxyCount = (String) obj.get("ProxyCount");

            // ValidityInfo must be a JSON number, which json-simple returns as a Long, whereas the
            // other settings here are read as strings. It is compared with currentTimeMillis, so
            // it is an epoch-millisecond deadline.
            long ValidityInfo = (Long) obj.get("ValidityInfo");

            String bkDomainNames = (String) obj.get("backupdomainnames");
            // A missing backupdomainnames becomes empty, so the list is just the fixed name. The
            // two are joined with no separator, so any ';' between them must come from the
            // server's own text.
            if (bkDomainNames == null) {
                bkDomainNames = "";
            }

            // Fixed domain name appended after the backup domains
            String domainNames = bkDomainNames + "app.service.example;";

            OmLogger.logger.info("[RESOLVER] :: Domain Name List  0 : " + domainNames);

            pf.setMaxFailedAttempt(Integer.parseInt(MaxRetryAttempts));
            pf.setKeepAliveTime(Integer.parseInt(KeepAliveTimer));

            pf.setDomainNames(domainNames);

            OmLogger.logger.info("Information", "Deactivation Date ===" + gateDate(ValidityInfo));
            OmLogger.logger.info("Information", "Deactivation Date ==" + ValidityInfo);
            OmLogger.logger.info("Information", "System Current  Timestamp ==" + System.currentTimeMillis());
            // A deadline after the current time marks validity as not expired. Both branches store
            // the timestamp and its formatted date; only the expired flag differs.
            if (ValidityInfo > System.currentTimeMillis()) {
                OmLogger.logger.info("Expiry", "Setting expiry false from provising");
                OmLogger.logger.info("Expiry", "CurrentMillis ==" + System.currentTimeMillis());
                OmLogger.logger.info("Expiry", "Validity millis ==" + DemoActivationDays);
                pf.setIsValidityExpired(false);
                pf.setDeactivationTimeStamp(ValidityInfo);
                pf.setDeactivationDate(gateDate(ValidityInfo));
            } else {
                OmLogger.logger.info("Expiry", "Setting expiry true from provising");
                OmLogger.logger.info("Expiry", "CurrentMillis ==" + System.currentTimeMillis());
                OmLogger.logger.info("Expiry", "Validity millis ==" + ValidityInfo);
                pf.setDeactivationTimeStamp(ValidityInfo);
                pf.setDeactivationDate(gateDate(ValidityInfo));
                pf.setIsValidityExpired(true);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }


        if (msg != null) {
            String serverDomain = null, vpnUserName = null, vpnPassword = null;
            long tunnelType = -1;
            // Each server object's semicolon-split snilist is added both to that server and to the
            // config-wide cfg.sniList, so entries shared by several servers appear more than once
            // in cfg.sniList.
            for (Iterator<JSONObject> it = msg.iterator(); it.hasNext(); ) {
                JSONObject object = it.next();

                String sniList = (String) object.get("snilist");
                String parts[] = sniList.split(";");
                String name = (String) object.get("servername");

                String ip = (String) object.get("serverip");
                String cert = (String) object.get("servercertificate");
                Object port = object.get("serverport");

                //Vpn data..
                try {
                    // The VPN fields are optional. A missing tunnelType fails on unboxing and is
                    // caught here, so the server is still added without them.
                    tunnelType = (long) object.get("tunnelType");

                    serverDomain = (String) object.get("ServerDomain");
                    vpnUserName = (String) object.get("UserName");
                    vpnPassword = (String) object.get("Password");

                } catch (Exception e) {
                    e.printStackTrace();
                }


                for (String str : parts) {
                    cfg.sniList.add(str);
                }

                // serverport and serverprotocol arrive as json-simple Longs and are narrowed to
                // int; for example 443L gives 443.
                int portValue = (int) (long) port;
                int protocol = (int)(long)  object.get("serverprotocol");
                OmLogger.logger.info("Information", "Port ===" + port);

                Friend_ServerDetails svd = new Friend_ServerDetails();
                svd.setName(name);
                svd.setIp(ip);
                svd.setProtocol(protocol);
                svd.setCertificate(cert);

                // -1 means no tunnel type has been read, so the VPN fields are left unset.
                if(tunnelType != -1){
                    svd.setServer_mode(tunnelType + "");
                    svd.setServerDomain(serverDomain);
                    svd.setUserName(vpnUserName);
                    svd.setPassword(vpnPassword);
                }

                for (String str : parts) {
                    svd.sniList.add(str);
                }

                Friend_ConfigurationConstants.CarrierType branchCarrierType = Friend_ConfigurationConstants.CarrierType.DIRECT;

                // Protocol values 0, 1 and 2 map to carrier types; any other value is logged and
                // leaves the DIRECT default.
                switch (protocol) {
                    case 0:
                        branchCarrierType = Friend_ConfigurationConstants.CarrierType.DIRECT;
                        break;
                    case 1:
                        branchCarrierType = Friend_ConfigurationConstants.CarrierType.DU;
                        break;
                    case 2:
                        branchCarrierType = Friend_ConfigurationConstants.CarrierType.ETISALAT;
                        break;
                    default:
                        OmLogger.logger.info("[CARRIER-TYPE] : Protocol error");
                        break;
                }

                svd.setPort(portValue);
                // string CarrierType  1  - DU , 2  - Etisalat.


                cfg.servers.add(svd);
            }

        }


        return cfg;
    }

    /**
     * Saves the raw reply JSON under "serverConfigJson" in the default shared preferences, the
     * same key fetchServerConfig reads. apply() commits the change asynchronously.
     */
    public static void storeServerConfig(Context context, String json) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("serverConfigJson", json);
        editor.apply();
    }

    /**
     * Rebuilds the config by parsing the stored JSON again, which also rewrites the
     * Friend_PrefManager values. It returns null when nothing is stored, i.e. the empty default
     * comes back.
     */
    public static Friend_ServerConfig fetchServerConfig(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String json = pref.getString("serverConfigJson", "");
        if (!json.equalsIgnoreCase("")) {
            Friend_ServerConfig cfg = newParsingProvInfo(json, context);
            printServerConfig(cfg);
            return cfg;
        }
        return null;
    }

    /**
     * Logs each SNI entry, each backup DNS entry, and the name, IP and port of every server, the
     * server details at debug level.
     */
    public static void printServerConfig(Friend_ServerConfig cfg) {

        for (String sni : cfg.sniList) {
            OmLogger.logger.info("ng", sni);
        }

        for (String url : cfg.backupDns) {
            OmLogger.logger.info("ng", url);
        }

        ArrayList<Friend_ServerDetails> sd = cfg.servers;

        for (int i = 0; i < sd.size(); i++) {
            OmLogger.logger.debug("ServerDetails", "Server Name ===" + sd.get(i).getName());
            OmLogger.logger.debug("ServerDetails", "Server Ip ====" + sd.get(i).getIp());
            OmLogger.logger.debug("ServerDetails", "Server Port ===" + sd.get(i).getPort());
        }
    }

    public static Friend_ServerConfig parseProvInfo(String json) {
        return null;
    }

    /**
     * Decrypts an inner provisioning payload. If it is a type-20002 message, it walks its
     * attributes from MINIMUM_PACKET_LENGTH, each being a two-byte type, a two-byte length and
     * then the value. Attribute 14 holds the JSON and attribute 12 a transaction id that is only
     * printed. The JSON, or null when attribute 14 is absent (which gives -1), goes through
     * newParsingProvInfo, and only an errorCode of 0 causes it to be saved for fetchServerConfig.
     * The method returns that errorCode, or -1 when the decrypted message is shorter than 4 bytes.
     */
    public static int processProvInfo(Context context, byte[] recMsg) {
        OmLogger.logger.info("Provising", "info ====" + recMsg.length);

        // Works on a copy, so whatever decrypt does to its input cannot touch the caller's array.
        byte[] unpack = Arrays.copyOf(recMsg, recMsg.length);
        System.out.println(unpack.length);
        byte[] message = Friend_PacktUtil.decrypt(unpack, unpack.length);

        if (message == null || message.length < 4) {
            OmLogger.logger.info("Provising", "Response is too short");
            return -1;
        }

        int msgType = Friend_PacktUtil.twoByteToInt(message, 0);
        OmLogger.logger.info("Provising", "MsgType ==" + msgType);
        byte[] data = null;
        if (msgType == 20002) {
            // The declared length is capped at the real size, so a header claiming 500 bytes on a
            // 300-byte message reads only 300.
            int dataLength = Math.min(Friend_PacktUtil.twoByteToInt(message, 2), message.length);

            int i = Friend_PacketStructure.MINIMUM_PACKET_LENGTH;
            // Each step needs 4 bytes for type and length. The walk stops if the length is
            // negative or the value would run past dataLength; for example, with dataLength 40, i
            // at 30 and length 12, 12 is more than 10, so it stops.
            while (i + 4 <= dataLength) {   //read attributes
                //read attribute type
                int attribute = Friend_PacktUtil.twoByteToInt(message, i);
                OmLogger.logger.info("Provising", "attribute ==" + attribute);
                i = i + 2;
                //read attribute length
                int attributeLength = Friend_PacktUtil.twoByteToInt(message, i);
                i = i + 2;
                if (attributeLength < 0 || attributeLength > dataLength - i) {
                    break;
                }
                //read attribute
                switch (attribute) {
                    case 14:
                        OmLogger.logger.info("Provising", "Decrypted Packet ===" + message);
                        data = new byte[attributeLength];
                        System.arraycopy(message, i, data, 0, attributeLength);
                        break;
                    case 12:
                        // Decoded with the platform default charset.
                        String transaction_id = new String(message, i, attributeLength);
                        System.out.println("Transaction_ID" + transaction_id);
                        break;
                }
                i = i + attributeLength;
            }
        }

        // The JSON bytes are decoded with the platform default charset; prepareProvInfo encodes
        // its outgoing JSON as UTF-8.
        String jsonobject = data != null ? new String(data) : null;
        System.out.println("FROM SERVER:" + jsonobject);
        Friend_ServerConfig cfg = newParsingProvInfo(jsonobject, context);

        if ((cfg.errorCode == 0)) {
            storeServerConfig(context, jsonobject);
            printServerConfig(cfg);
        }

        return cfg.errorCode;
    }

    /**
     * Handles the outer reply by type: 2 is ignored, 4 sets the client id and returns 0, 5 logs
     * failure, and 6 passes attribute 2 to processProvInfo. The result stays -1 unless type 4
     * carries attribute 1 or type 6 carries attribute 2. Any non-zero result resets clientId.
     */
    public static int receiveProvInfo(Context context, byte[] recMsg) {

        OmLogger.logger.info("Provising", "Provising information received");
        Friend_PacketStructure mPacketStructure = new Friend_PacketStructure();

        OmLogger.logger.info("ng", "[RESPONSE-HEX-DUMP] : " + printHexDump(recMsg, recMsg.length));
        OmLogger.logger.info("ng", "[RESPONSE-LENGTH] : " + recMsg.length);

        // A reply shorter than 4 bytes gets type -1 and length 0, so it reaches the default branch
        // and returns -1.
        int msgType = recMsg.length >= 4 ? mPacketStructure.twoByteToInt(recMsg, 0) : -1;
        int packetLength = recMsg.length >= 4 ? Math.min(mPacketStructure.twoByteToInt(recMsg, 2), recMsg.length) : 0;
        int errorCode = -1;

        switch (msgType) {
            case 2:
                // Nothing to process for this message type
                break;

            case 4:
                int i = Friend_PacketStructure.MINIMUM_PACKET_LENGTH;
                // Uses the same walk as processProvInfo: at least 4 header bytes are needed, and
                // the loop stops when a value would run past packetLength.
                while (i + 4 <= packetLength) {
                    //read attribute
                    int attribute = mPacketStructure.twoByteToInt(recMsg, i);
                    i += 2;

                    //read attribute length
                    int attributeLength = mPacketStructure.twoByteToInt(recMsg, i);
                    i += 2;
                    if (attributeLength < 0 || attributeLength > packetLength - i) {
                        break;
                    }

                    switch (attribute) {
                        case 1:
                            // A client id needs two bytes; a shorter attribute 1 is skipped, but
                            // the walk goes on.
                            if (attributeLength < 2) {
                                break;
                            }

                            clientId = mPacketStructure.twoByteToInt(recMsg, i);
                            errorCode = 0;
                            OmLogger.logger.info("ng", "[SETTINGS UPDATE] : Success");
                            OmLogger.logger.info("ng", "[CLIENT_ID] : " + clientId);
                            break;

                        default:
                            OmLogger.logger.info("ng", "Wrong Attribute Type");
                            break;
                    }
                    i += attributeLength;
                }

                break;

            case 5:
                OmLogger.logger.info("[SETTINGS UPDATE] : Failed");
                break;
            case 6:
                OmLogger.logger.info("Provisioning Response Received");
                // i was declared under case 4; the whole switch shares one scope, so it is simply
                // assigned again here.
                i = Friend_PacketStructure.MINIMUM_PACKET_LENGTH;
                // extract all attributes and extract value
                while (i + 4 <= packetLength) {

                    //read attribute type
                    int attribute = mPacketStructure.twoByteToInt(recMsg, i);
                    i += 2;

                    //read attribute length
                    int attributeLength = mPacketStructure.twoByteToInt(recMsg, i);
                    i = i + 2;
                    if (attributeLength < 0 || attributeLength > packetLength - i) {
                        break;
                    }
                    switch (attribute) {
                        case 1:
                            if (attributeLength < 2) {
                                break;
                            }
                            clientId = mPacketStructure.twoByteToInt(recMsg, i);
                            OmLogger.logger.info("[SETTINGS UPDATE] : Success");
                            OmLogger.logger.info("[CLIENT_ID] : " + clientId);
                            break;
                        case 2:
                            // The value of attribute 2 is copied out and decoded by
                            // processProvInfo, whose result becomes the return value. Attribute 1
                            // in this message sets clientId but not errorCode.
                            errorCode = processProvInfo(context, Arrays.copyOfRange(recMsg, i, i + attributeLength));
                            break;
                        default:
                            OmLogger.logger.info("Wrong Attribute Type");
                            break;

                    }
                    i = i + attributeLength;

                }
                break;
            default:
                OmLogger.logger.info("Wrong Response");
                break;
        }

        // Resetting the id means later builders send 0 after any failed or unrecognised reply.
        if (errorCode != 0) {
            clientId = 0;
        }
        return errorCode;
    }


    /**
     * Walks attributes the same way as receiveProvInfo, but a type-8 reply carries the registrar
     * name as attribute 2 and it is returned as raw bytes. Attribute 1 in a type-4 or type-8 reply
     * updates clientId. Every other type, or a reply without attribute 2, returns null, and unlike
     * receiveProvInfo this method never resets clientId.
     */
    public static byte[] receiveRegistrarInfo(Context context, byte[] recMsg) {

        OmLogger.logger.info("Provising", "Provising information received");
        Friend_PacketStructure mPacketStructure = new Friend_PacketStructure();

        OmLogger.logger.info("ng", "[RESPONSE-HEX-DUMP] : " + printHexDump(recMsg, recMsg.length));
        OmLogger.logger.info("ng", "[RESPONSE-LENGTH] : " + recMsg.length);

        int msgType = recMsg.length >= 4 ? mPacketStructure.twoByteToInt(recMsg, 0) : -1;
        int packetLength = recMsg.length >= 4 ? Math.min(mPacketStructure.twoByteToInt(recMsg, 2), recMsg.length) : 0;
        byte[] registrarName = null;

        switch (msgType) {
            case 2:
                // Nothing to process for this message type
                break;

            case 4:
                int i = Friend_PacketStructure.MINIMUM_PACKET_LENGTH;
                while (i + 4 <= packetLength) {
                    //read attribute
                    int attribute = mPacketStructure.twoByteToInt(recMsg, i);
                    i += 2;

                    //read attribute length
                    int attributeLength = mPacketStructure.twoByteToInt(recMsg, i);
                    i += 2;
                    if (attributeLength < 0 || attributeLength > packetLength - i) {
                        break;
                    }

                    switch (attribute) {
                        case 1:
                            if (attributeLength < 2) {
                                break;
                            }

                            clientId = mPacketStructure.twoByteToInt(recMsg, i);
                            OmLogger.logger.info("ng", "[SETTINGS UPDATE] : Success");
                            OmLogger.logger.info("ng", "[CLIENT_ID] : " + clientId);
                            break;

                        default:
                            OmLogger.logger.info("ng", "Wrong Attribute Type");
                            break;
                    }
                    i += attributeLength;
                }

                break;

            case 5:
                OmLogger.logger.info("ng", "[SETTINGS UPDATE] : Failed");
                break;
            case 8:
                OmLogger.logger.info("ng", "Provisioning Response Received");
                i = Friend_PacketStructure.MINIMUM_PACKET_LENGTH;
                // extract all attributes and extract value
                while (i + 4 <= packetLength) {

                    //read attribute type
                    int attribute = mPacketStructure.twoByteToInt(recMsg, i);
                    i += 2;

                    //read attribute length
                    int attributeLength = mPacketStructure.twoByteToInt(recMsg, i);
                    i = i + 2;
                    if (attributeLength < 0 || attributeLength > packetLength - i) {
                        break;
                    }
                    switch (attribute) {
                        case 1:
                            if (attributeLength < 2) {
                                break;
                            }
                            clientId = mPacketStructure.twoByteToInt(recMsg, i);
                            OmLogger.logger.info("ng", "[SETTINGS UPDATE] : Success");
                            OmLogger.logger.info("ng", "[CLIENT_ID] : " + clientId);
                            break;
                        case 2:
                            // If attribute 2 appears more than once, the last one is kept.
                            registrarName = Arrays.copyOfRange(recMsg, i, i + attributeLength);
                            break;
                        default:
                            OmLogger.logger.info("ng", "Wrong Attribute Type");
                            break;

                    }
                    i = i + attributeLength;

                }
                break;
            default:
                OmLogger.logger.info("ng", "Wrong Response");
                break;
        }

        return registrarName;
    }

    /**
     * Copies length bytes of data starting at ind and sends them as attribute 2 of a type-2
     * message, with clientId as attribute 1. System.arraycopy throws if ind plus length goes past
     * the end of data. The result is trimmed to the length at offset 2.
     */
    public static byte[] createAppDataInfo(byte[] data, int ind, int length) {
        byte[] pktToSend = new byte[65535];
        byte[] newData = new byte[length];

        System.arraycopy(data, ind, newData, 0, length);

        Friend_PacketStructure mPacketStructure = new Friend_PacketStructure();
        mPacketStructure.prepareMessage(pktToSend, 2);
        mPacketStructure.addAttribute(1, clientId, pktToSend);
        mPacketStructure.addAttribute(2, newData, pktToSend);

        pktToSend = Arrays.copyOfRange(pktToSend, 0, mPacketStructure.twoByteToInt(pktToSend, 2));
        return pktToSend;
    }

    /**
     * Builds a type-2 message, the same type createAppDataInfo uses, in a 512-byte buffer,
     * carrying only the current clientId as attribute 1.
     */
    public static byte[] createFirstPacket() {
        byte[] pktToSend = new byte[512];

        Friend_PacketStructure mPacketStructure = new Friend_PacketStructure();

        OmLogger.logger.info("Value of CLIENT-ID : " + clientId);
        mPacketStructure.prepareMessage(pktToSend, 2);
        mPacketStructure.addAttribute(1, clientId, pktToSend);

        pktToSend = Arrays.copyOfRange(pktToSend, 0, mPacketStructure.twoByteToInt(pktToSend, 2));
        return pktToSend;
    }

    /**
     * Formats epoch milliseconds in the default locale and time zone: abbreviated month, day
     * without padding, a comma with no space, then a four-digit year.
     */
    public static String gateDate(long dateTime) {
        Date date = new Date(dateTime);
        SimpleDateFormat sdf = new SimpleDateFormat("MMM d,yyyy");
        return sdf.format(date);
    }

    /**
     * Returns the index of the first character that is not an ASCII letter or digit, not a count;
     * for example "ab-c" gives 2. It returns -1 for null, blank strings, or strings with no such
     * character.
     */
    public static int getSpecialCharacterCount(String s) {
        if (s == null || s.trim().isEmpty()) {
            System.out.println("Incorrect format of string");
            return -1;
        }
        Pattern p = Pattern.compile("[^A-Za-z0-9]");
        Matcher m = p.matcher(s);
        if (m.find()) {
            System.out.println("position " + (m.start()) + ": " + s.charAt(m.start()));
            return m.start();
        }
        return -1;
    }
}
