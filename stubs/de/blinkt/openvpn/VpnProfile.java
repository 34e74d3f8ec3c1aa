// Replacement for the OpenVPN library (de.blinkt.openvpn), which no reachable registry serves: a profile
// with the fields the app sets and those the tunnel stand-in needs.
package de.blinkt.openvpn;

public class VpnProfile {
    public static final int TYPE_USERPASS = 1;

    public String mName;
    public int mAuthenticationType;
    public String mUsername;
    public String mPassword;

    public String remoteHost;
    public int remotePort;
}
