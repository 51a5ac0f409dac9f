/*
 * Assembles one HTTP response from string fragments through a three-state machine. In HEADER, the
 * first fragment that contains the blank line ends the header block: its fields go into a map and
 * any text after the blank line is treated as body; a fragment without the blank line is only
 * logged. In DATA, each fragment is appended until the terminating zero-length chunk appears, at
 * which point the body is flattened into finalMessage and the state becomes END. setHttpMessage is
 * the entry point, and getFinalMessage holds the body once getMsgState returns END.
 */
package com.nornenix.tech.Tunnel;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import opt.log.OmLogger;

public class Friend_HttpWrapUnwrap {

    Map<String, String> headers = new HashMap<String, String>();
    public enum MSG_STATE {HEADER,DATA,END}
    MSG_STATE msgState = MSG_STATE.HEADER;
    StringBuffer dechunkedMessage = new StringBuffer(65535);
    StringBuffer finalMessage = new StringBuffer(65535);

    public String getFinalMessage() {
        return finalMessage.toString();
    }

    public MSG_STATE getMsgState() {
        return msgState;
    }

    /**
     * The first header line is skipped as the status line. Each later line is split on
     * colon-space, lines without it are ignored, and a repeated name keeps its last value. A blank
     * line at index 0 does not count as the end of the header.
     */
    public void parseHTTPHeaders(String buffer) throws IOException {
        if (msgState == MSG_STATE.DATA) return;
        int idx = buffer.indexOf("\r\n\r\n");
        if (idx > 0) {
            msgState = MSG_STATE.DATA;
            String str1 = buffer.substring(0, idx);
            String str2 = buffer.substring(idx+4, buffer.length());
            OmLogger.logger.info("[BUFFER] : Header Message : " + str1);
            OmLogger.logger.info("[BUFFER] : Trailer Message : " + str2);

            String msg[] = str1.split("\r\n");
            for (int i=1; i<msg.length; i++) {
                String[] field = msg[i].split(": ");
                if (field.length < 2) continue;
                headers.put(field[0], field[1]);
            }
            if (str2 != null || !str2.equalsIgnoreCase("")) {
                parseData(str2);
            }
        }
        OmLogger.logger.info("[HEADER] : "+ buffer);
    }

    /**
     * Completion is detected by the zero-length last chunk, and the leading CRLF lets a body that
     * starts with that chunk match too. Each line longer than two characters then adds everything
     * after its first two characters, so a line "xyhello" adds "hello", while lines of two
     * characters or fewer are dropped.
     */
    public void parseData(String buffer){
        dechunkedMessage.append(buffer);
        if (("\r\n" + dechunkedMessage).contains("\r\n0\r\n\r\n")) {
            // Drop the first two characters of every line
            String data[] = dechunkedMessage.toString().split("\r\n");
            for (int i=0; i<data.length;i++) {
                if (data[i].length() > 2) {
                    finalMessage.append(data[i].substring(2));
                }
                OmLogger.logger.info("[BUFFER] : " + finalMessage);
            }
            msgState = MSG_STATE.END;
        }
    }

    /**
     * In HEADER, a fragment goes to header parsing; if no Transfer-Encoding header is present, the
     * Content-Length value is then parsed and logged, and a missing or non-numeric length is
     * caught and printed. In any other state, END included, the fragment is appended as body data.
     */
    public void setHttpMessage(String buffer){
        if (msgState == MSG_STATE.HEADER) {
            try {
                parseHTTPHeaders(buffer);
                if (headers.get("Transfer-Encoding") == null) {
                    int length = Integer.parseInt(headers.get("Content-Length"));
                    OmLogger.logger.info("[HEADER] : Content-Length : " + length);
                    OmLogger.logger.info("[HEADER] : Not Chunked");
                } else
                    OmLogger.logger.info("[HEADER] : Chunked");
            }
            catch (IOException | NumberFormatException ex){ex.printStackTrace();}
        }
        else parseData(buffer);
    }
}
