/*
 * Holds one server's address, port, protocol number, SNI list and certificate text as public
 * fields, set in the constructor and passed through onTaskCompletion.
 */
package com.nornenix.tech.Fragment;

import java.util.ArrayList;

/**
 * The server a connection is being made to.
 */
public class Friend_SelectedServer {
    public String ip;
    public int port;
    public int protocol;
    public ArrayList<String> sniList;
    public String cert;

    public Friend_SelectedServer(String ip, int port, int protocol, ArrayList<String> sniList, String cert) {
        this.ip = ip;
        this.port = port;
        this.protocol = protocol;
        // The list reference is stored as given, so the caller's later changes to that list show
        // here.
        this.sniList = sniList;
        this.cert = cert;
    }
}
