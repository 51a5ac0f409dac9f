/*
 * Collects option lines and inline blocks, then convertProfile builds a profile from remote,
 * proto, cipher and the ca block.
 */
package de.blinkt.openvpn.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import de.blinkt.openvpn.VpnProfile;

/**
 * Stand-in for the OpenVPN engine (a host program that can't be had here): reads an OpenVPN
 * configuration text (options one per line, inline blocks such as &lt;ca&gt;) into a profile.
 */
public class ConfigParser {

    public static class ConfigParseError extends Exception {
        public ConfigParseError(String message) {
            super(message);
        }
    }

    private final Map<String, String[]> options = new HashMap<>();
    private final Map<String, String> blocks = new HashMap<>();

    public void parseConfig(Reader reader) throws IOException, ConfigParseError {
        BufferedReader in = new BufferedReader(reader);
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) continue;
            if (line.matches("<[\\w-]+>")) {
                String tag = line.substring(1, line.length() - 1);
                StringBuilder block = new StringBuilder();
                while (!("</" + tag + ">").equals(line = in.readLine())) {
                    if (line == null) throw new ConfigParseError("No closing </" + tag + ">");
                    block.append(line).append('\n');
                }
                blocks.put(tag, block.toString());
            } else {
                String[] words = line.split("\\s+");
                // A repeated option keeps only its last line here, and quotes aren't honoured,
                // unlike the OpenVPN parser.
                options.put(words[0], words);
            }
        }
    }

    public VpnProfile convertProfile() throws ConfigParseError {
        String[] remote = options.get("remote");
        if (remote == null || remote.length < 2) throw new ConfigParseError("No remote given");
        VpnProfile profile = new VpnProfile();
        profile.mServerName = remote[1];
        try {
            profile.mServerPort = remote.length > 2 ? Integer.parseInt(remote[2]) : 1194;
        } catch (NumberFormatException e) {
            throw new ConfigParseError("Bad remote port " + remote[2]);
        }
        String[] proto = options.get("proto");
        profile.mUseUdp = proto == null || proto[1].startsWith("udp");
        String[] cipher = options.get("cipher");
        profile.mCipher = cipher != null ? cipher[1] : null;
        profile.mCaCert = blocks.get("ca");
        return profile;
    }
}
