package com.nornenix.tech.Provisioning;

import java.util.ArrayList;

/**
 * A parsed provisioning answer: its error code (0 for success) and the servers it lists.
 */
public class Friend_ServerConfig {
    public int errorCode = 0;
    public ArrayList<Friend_ServerDetails> servers = new ArrayList<>();
    public ArrayList<String> sniList = new ArrayList<>();
    public ArrayList<String> backupDns = new ArrayList<>();
}
