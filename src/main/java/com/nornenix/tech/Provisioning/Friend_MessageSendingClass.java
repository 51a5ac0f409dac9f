/*
 * Sends a ping. It puts fixed test credentials in a JSON object under MsgContent with MsgType
 * 20006 and encodes it as UTF-8. It then builds the same type-20001 packet that prepareProvInfo
 * builds, with a timestamp, a destination address and the JSON as attributes 12, 13 and 14. The
 * packet is encrypted up to the length read at offset 2 and handed to
 * Friend_HttpRequestClass.sendHttpsRequest.
 */
package com.nornenix.tech.Provisioning;

import android.content.Context;

import com.nornenix.tech.TransportLayer.Friend_HttpRequestClass;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;

import opt.log.OmLogger;

import org.json.JSONException;
import org.json.simple.JSONObject;

public class Friend_MessageSendingClass {

	public static void sendPing(Context cxt) throws JSONException {
		OmLogger.logger.info("Sending----->", "Ping");

		JSONObject obj = new JSONObject();
		// 20006 is the message type inside the JSON; the packet type set by prepareMessage is the
		// separate value 20001.
		obj.put("MsgType", 20006);
		JSONObject objmsgCont = new JSONObject();

		objmsgCont.put("username","Ws");
		objmsgCont.put("password", "s");
		objmsgCont.put("imei", "QWdasc ");
		obj.put("MsgContent",objmsgCont);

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

		System.out.println("message" + message.length);

		byte[] packet = new byte[2048];


		//Create empty packet
		int msgType = 20001;
		Friend_PacktUtil.prepareMessage(packet, msgType);


		//insert attributes
		String timeStamp = System.currentTimeMillis() + "";
		byte[] attrTimeStamp = timeStamp.getBytes();
		Friend_PacktUtil.addAttr(12, attrTimeStamp, packet);

		String destIp = "203.0.113.12";
		byte[] attrDestIp = destIp.getBytes();
		Friend_PacktUtil.addAttr(13, attrDestIp, packet);
		Friend_PacktUtil.addAttr(14, message, packet);

		// Read after the last attribute is added, so the length covers all three attributes.
		int len = Friend_PacktUtil.twoByteToInt(packet, 2);
		byte[] encryptedData = Friend_PacktUtil.encrypt(packet, len);
		// The method returns nothing from the send, so the caller gets no sign of the request's
		// outcome.
		new Friend_HttpRequestClass(cxt).sendHttpsRequest("sdc", 2, null, encryptedData, null);
	}
}
