/*
 * Wraps tunnel payloads in configured HTTP-like text on the client side and unwraps framed replies
 * from a buffered stream. setConfigurationData has to run first, because it fills the static
 * header and delimiter arrays that every instance shares; each instance keeps its own header type
 * and a 4096-byte receive buffer. Wrapping writes the header, the start delimiter, the payload in
 * plain or Base64 form, and the end delimiter. Incoming bytes are added with setHttpMsg, and each
 * unwrap call finds one framed message, detects its style from the delimiters present, copies or
 * decodes its payload and drops the consumed bytes.
 */
package com.nornenix.tech.Tunnel;

import opt.log.OmLogger;
import opt.packet.Packet;
import opt.utils.Base64;

public class Friend_Http {

    /**
     * Converts each configured string to bytes with the platform default charset. If a getter
     * fails, for example by returning null, assignment stops at that point and the later arrays
     * keep their earlier values, which are null before the first successful call.
     */
    public static void setConfigurationData(Friend_HttpConfig config)
    {
        OmLogger.logger.info("Http Header[] : "+config.getHttpHeader1());
        OmLogger.logger.info("Http Start Delim[] : "+config.getHttpHeader1StartDelimeter());
        OmLogger.logger.info("Http End Delim[] : "+config.getHttpHeaderEndDelimeter());

        try
        {
            httpHeader1 = config.getHttpHeader1().getBytes();
            httpHeader1StartDelimeter = config.getHttpHeader1StartDelimeter().getBytes();
            httpHeaderEndDelimeter = config.getHttpHeaderEndDelimeter().getBytes();

            httpBase64Header1 = config.getHttpBase64Header1().getBytes();
            httpBase64Header1StartDelimeter = config.getHttpBase64Header1StartDelimeter().getBytes();
            httpBase64HeaderEndDelimeter = config.getHttpBase64HeaderEndDelimeter().getBytes();

            httpRandomHeader1 = config.getHttpRandomHeader1().getBytes();
            httpRandomHeader1StartDelimeter = config.getHttpRandomHeader1StartDelimeter().getBytes();
            httpRandomHeader1EndDelimeter = config.getHttpRandomHeader1EndDelimeter().getBytes();

        }catch (Exception e)
        {
            OmLogger.logger.debug("Exception in Reading Http Header", e);
        }
    }
    private static byte[] httpHeader1;
    private static byte[] httpHeader1StartDelimeter;
    private static byte[] httpHeaderEndDelimeter;

    private static byte[] httpBase64Header1;
    private static byte[] httpBase64Header1StartDelimeter;
    private static byte[] httpBase64HeaderEndDelimeter;

    private static byte[] httpRandomHeader1;
    private static byte[] httpRandomHeader1StartDelimeter;
    private static byte[] httpRandomHeader1EndDelimeter;

    /**
     * Receive buffer for unwrapping; its fixed 4096-byte capacity limits how much unconsumed data
     * can wait for an end delimiter.
     */
    private Packet httpMsg = new Packet(4096);

    public Friend_Http(HttpHeaderType newHttpHeader)
    {
        httpHeaderType=newHttpHeader;
    }

    /**
     * Appends only when the free space is strictly greater than the packet length, so a packet
     * that would exactly fill the buffer is refused; the caller gets false and the packet is not
     * stored.
     */
    public boolean setHttpMsg(Packet pk)
    {
        if(httpMsg.remainingLength() > pk.length()) {
            httpMsg.appendInEnd(pk);
            return true;
        }
        return false;
    }
    /**
     * Returns the wrapped length, or -1 for null arguments, the NONE type, or a missing or empty
     * header or start delimiter. HTTP_RANDOM_HEADER_1 takes the default branch with both arrays
     * null and is refused. Output is appended to wrappedMsg, so the returned length includes
     * anything it already held.
     */
    public int httpWrapClientSide(Packet rawMsg, Packet wrappedMsg)
    {
        OmLogger.logger.info("Http Header : "+new String(httpHeader1));
        OmLogger.logger.info("Http Start Delim : "+new String(httpHeader1StartDelimeter));
        OmLogger.logger.info("Http End Delim : "+new String(httpHeaderEndDelimeter));

        if( rawMsg == null || wrappedMsg == null)
        {
            OmLogger.logger.error("Sanity Checking Failed in 'httpWrapServerSide' function");
            return -1;
        }
        byte[] header = null;
        byte[] startDelimeter = null;

        switch (httpHeaderType)
        {
            case HTTP_HEADER_1:
                header = httpHeader1;
                startDelimeter = httpHeader1StartDelimeter;
            break;

            case HTTP_BASE64_HEADER_1:
                header  = httpBase64Header1;
                startDelimeter = httpBase64Header1StartDelimeter;
                break;

            case HTTP_HEADER_NONE:
                OmLogger.logger.warn("No HttpHeaderType Found");
                return -1;

            default:
                break;
        }
        if(header == null || startDelimeter == null  || startDelimeter.length <= 0)
        {
            OmLogger.logger.warn("Wraping Problem.. header ["+header+"] startDelimeter ["+startDelimeter+"]");
            return -1;
        }
        if(httpHeaderType.isBase64EncodingHeader())
        {
                wrappedMsg.appendInEnd(header);
                wrappedMsg.appendInEnd(startDelimeter);

                // Encodes straight into wrappedMsg after the header bytes; on a negative count, -1
                // is returned and the header and delimiter already appended stay in wrappedMsg.
                int written = Base64.encode(rawMsg, 0, rawMsg.length(), wrappedMsg);
                if(written < 0)
                {
                    OmLogger.logger.warn("Base64 Encoding Problem");
                    return -1;
                }
                wrappedMsg.appendInEnd(httpBase64HeaderEndDelimeter);
        }
        else {
            wrappedMsg.appendInEnd(header);
            wrappedMsg.appendInEnd(startDelimeter);
            wrappedMsg.appendInEnd(rawMsg);
            wrappedMsg.appendInEnd(httpHeaderEndDelimeter);
        }

        return wrappedMsg.length();
    }
    /**
     * Returns the payload length taken from the buffer, or -1 when no complete message is present.
     * The plain end delimiter is looked for first; if it is absent, the Base64 start delimiter and
     * then the random one decide the style and which end delimiter applies. When no known start
     * delimiter is found, the whole buffer is discarded and the type is set to NONE, but a plain
     * start without its end keeps the buffer for more data.
     */
    public int httpUnWrapClientSide(Packet rawMsg)
    {
        if( rawMsg == null )
        {
            OmLogger.logger.error("Sanity Checking Failed in 'httpUnWrapServerSide' function");
            return -1;
        }
        // Check from Buffer if Header Delimenter is exist or not

        int endDelimeterIndex = httpMsg.indexOf(httpHeaderEndDelimeter);
        int startDelimeterIndex = -1;
        int startIndexOfData = -1;
        int totalHeaderLength = -1;
        byte[] endDelimeter = httpHeaderEndDelimeter;

        // An end delimiter found at index 0 is handled the same as one not found.
        if(endDelimeterIndex <= 0)
        {
            // Check For Base64 Header
            OmLogger.logger.debug("Finding Start Delimeter ["+new String(httpBase64Header1StartDelimeter)+"]");
            startDelimeterIndex = httpMsg.indexOf(httpBase64Header1StartDelimeter);
            if(startDelimeterIndex < 0)
            {
                byte[] delim = httpRandomHeader1StartDelimeter ;
                if (delim.length <= 0 || (startDelimeterIndex = httpMsg.indexOf(delim)) < 0) {
                    if (httpMsg.indexOf(httpHeader1StartDelimeter) >= 0) {
                        return -1; // a plain message whose end has not arrived yet
                    }
                    httpHeaderType = HttpHeaderType.HTTP_HEADER_NONE;
                    OmLogger.logger.warn("No HttpData Found to UnWrap");
                    httpMsg.reset();
                    return -1;
                }
                httpHeaderType = HttpHeaderType.HTTP_RANDOM_HEADER_1;
                // The payload begins right after the start delimiter; for example, a 4-byte
                // delimiter found at index 10 puts the data at index 14.
                totalHeaderLength = startDelimeterIndex + httpRandomHeader1StartDelimeter.length; //strip start delim
                endDelimeter = httpRandomHeader1EndDelimeter;
            }
            else
            {
                httpHeaderType = HttpHeaderType.HTTP_BASE64_HEADER_1;
                totalHeaderLength = startDelimeterIndex + httpBase64Header1StartDelimeter.length; //strip start delim
                endDelimeter = httpBase64HeaderEndDelimeter;
            }

            startIndexOfData = totalHeaderLength; // point to start of data
            endDelimeterIndex = httpMsg.indexOf(endDelimeter);

            // If the end has not arrived yet, -1 is returned and the buffer is kept, so a later
            // call can finish the message once more bytes are appended.
            if(endDelimeterIndex <= 0)
            {
                OmLogger.logger.warn("No Http Data Found");
                return -1;
            }
        }
        else
        {
            // Data found from Buffer
            startDelimeterIndex = httpMsg.indexOf(httpHeader1StartDelimeter);
            if(startDelimeterIndex >= 0) {
                httpHeaderType = HttpHeaderType.HTTP_HEADER_1;
                startIndexOfData = startDelimeterIndex + httpHeader1StartDelimeter.length; //strip start delim
            } else {
                // A plain end delimiter with no plain start discards the buffer, leaving
                // startDelimeterIndex at -1 so that the checks below fail and -1 is returned.
                httpMsg.reset();
            }
        }

        if(endDelimeterIndex > startIndexOfData)
        {
            int dataLength = endDelimeterIndex - startIndexOfData;
            // A payload is taken only when the start delimiter lies past index 0, the payload is
            // non-empty and a type is set; for example, data from 14 with the end at 30 gives 16
            // bytes.
            if( startDelimeterIndex > 0 && dataLength > 0 && endDelimeterIndex > 0 &&  httpHeaderType != null)
            {
                OmLogger.logger.debug("DataLength ["+dataLength+"]"+
                        " found from Http Message"+
                        " endDelimeterIndex ["+endDelimeterIndex+"]"+
                        " startIndexOfData ["+startIndexOfData+"]"+
                        " Header ["+httpHeaderType+"]");

                // Only HTTP_BASE64_HEADER_1 is decoded; HTTP_RANDOM_HEADER_1, code 0x11, lies
                // outside the Base64 range of 9 to 16 and is copied as it is.
                if(httpHeaderType.isBase64EncodingHeader())
                {

                    // DataLength is non zero
                    // data is Base64 Encoded Data
                    int written = Base64.decode(httpMsg, startIndexOfData, dataLength, rawMsg);
                    if(written < 0)
                    {
                        OmLogger.logger.warn("Base64 Decoding Problem");
                        return -1;
                    }
                }
                else
                {
                    rawMsg.appendInEnd(httpMsg.buffer, httpMsg.bufferOffset + startIndexOfData, dataLength);
                }
                // Moves the read position past the end delimiter of the matched style before
                // compacting, so bytes before it are dropped and any following message stays for
                // the next call.
                httpMsg.bufferOffset = httpMsg.bufferOffset + (endDelimeterIndex + endDelimeter.length);
                httpMsg.compact();

                OmLogger.logger.debug("Remaining HttpMsg Length in Buffer ["+httpMsg.length()+"]");
                return dataLength;
            }
        }
        OmLogger.logger.warn("DataLength ["+(endDelimeterIndex - startIndexOfData)+"]"+
                " found from Http Message"+
                " endDelimeterIndex ["+endDelimeterIndex+"]"+
                " startIndexOfData ["+startIndexOfData+"]"+
                " Header ["+httpHeaderType+"]");

        OmLogger.logger.error("Some Problem in UnWrapping ");
        return -1;
    }
    /**
     * The constructor marks codes 9 to 16 as Base64, so of the four constants only
     * HTTP_BASE64_HEADER_1 is treated as Base64.
     */
    public enum HttpHeaderType
    {
        HTTP_HEADER_NONE(0x0), HTTP_HEADER_1(0x1),
        HTTP_BASE64_HEADER_1(0x9), HTTP_RANDOM_HEADER_1(0x11);

        public final int header;
        private final boolean isBase64Encoding;

        HttpHeaderType(int h) {
            header = h;
            isBase64Encoding = h>=9 && h<=16;
        }

        /**
         * An unknown code, such as 0x5, maps to HTTP_HEADER_NONE.
         */
        public static HttpHeaderType getHttpHeaderType(int h)
        {
            for (HttpHeaderType s : values())
            {
                if(h == s.header)
                    return s;
            }
            return HTTP_HEADER_NONE;
        }

        public boolean isBase64EncodingHeader() {
            return isBase64Encoding;
        }
    }
    /**
     * Set by the constructor for wrapping and overwritten by each unwrap with the style it
     * detects, so a later wrap uses the last detected style.
     */
    public HttpHeaderType httpHeaderType;
}
