package com.nornenix.tech.Utilities;

public class Friend_Studio {
    // Logging is disabled
    public static void log(String tag, String log) {}
}
