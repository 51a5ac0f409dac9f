package com.nornenix.tech.Tunnel;

/**
 * Header and delimiter texts that Friend_Http wraps tunnel data in. The plain and Base64 forms
 * end with different delimiters, so an unwrap tells them apart.
 */
public class Friend_HttpConfig {

    public String getHttpHeader1() {
        return "POST /tunnel HTTP/1.1\r\nContent-Type: application/octet-stream";
    }

    public String getHttpHeader1StartDelimeter() {
        return "\r\n\r\n";
    }

    public String getHttpHeaderEndDelimeter() {
        return "\r\n--end--\r\n";
    }

    public String getHttpBase64Header1() {
        return "POST /tunnel64 HTTP/1.1\r\nContent-Type: text/plain";
    }

    public String getHttpBase64Header1StartDelimeter() {
        return "\r\nData: ";
    }

    public String getHttpBase64HeaderEndDelimeter() {
        return "\r\n--b64--\r\n";
    }

    public String getHttpRandomHeader1() {
        return "POST /random HTTP/1.1";
    }

    public String getHttpRandomHeader1StartDelimeter() {
        return "\r\nRandom: ";
    }

    public String getHttpRandomHeader1EndDelimeter() {
        return "\r\n--rnd--\r\n";
    }
}
