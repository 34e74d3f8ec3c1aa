// Replacement for the OpenVPN library (de.blinkt.openvpn), which no reachable registry serves: reads an
// OpenVPN client config, a directive and its arguments a line, with comments and inline blocks.
package de.blinkt.openvpn.core;

import de.blinkt.openvpn.VpnProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Unlike the OpenVPN library's parser, which keeps every occurrence of a directive such as several
 * remote lines and fills many profile settings, this stub keeps only the last occurrence, since
 * put overwrites it. It also sets only the first remote's host and port.
 */
public class ConfigParser {

    public static class ConfigParseError extends Exception {
        public ConfigParseError(String message) {
            super(message);
        }
    }

    // Directive -> its arguments; an inline block such as <ca> -> its content as one argument
    private final Map<String, List<String>> options = new HashMap<>();

    public void parseConfig(Reader reader) throws IOException, ConfigParseError {
        BufferedReader lines = new BufferedReader(reader);
        String block = null;
        StringBuilder content = new StringBuilder();
        String line;
        while ((line = lines.readLine()) != null) {
            line = line.trim();
            if (block != null) {
                if (line.equals("</" + block + ">")) {
                    options.put(block, Arrays.asList(content.toString()));
                    block = null;
                } else {
                    content.append(line).append('\n');
                }
            } else if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) {
                continue;
            } else if (line.matches("<[a-z][a-z0-9-]*>")) {
                block = line.substring(1, line.length() - 1);
                content.setLength(0);
            } else if (line.matches("[a-z][a-z0-9-]*(\\s+\\S+)*")) {
                String[] words = line.split("\\s+");
                options.put(words[0], Arrays.asList(words).subList(1, words.length));
            } else {
                throw new ConfigParseError("Unrecognised line: " + line);
            }
        }
        if (block != null) {
            throw new ConfigParseError("Unterminated <" + block + ">");
        }
    }

    public VpnProfile convertProfile() throws ConfigParseError {
        List<String> remote = options.get("remote");
        if (remote == null || remote.isEmpty()) {
            throw new ConfigParseError("No remote in the config");
        }
        VpnProfile profile = new VpnProfile();
        profile.remoteHost = remote.get(0);
        try {
            profile.remotePort = remote.size() > 1 ? Integer.parseInt(remote.get(1)) : 1194;
        } catch (NumberFormatException e) {
            throw new ConfigParseError("Bad remote port: " + remote.get(1));
        }
        return profile;
    }
}
