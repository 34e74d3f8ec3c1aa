// Replacement for the OpenVPN library (de.blinkt.openvpn), which no reachable registry serves.
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.Intent;

import de.blinkt.openvpn.VpnProfile;

public class VPNLaunchHelper {

    public static void startOpenVpn(VpnProfile profile, Context context) {
        ProfileManager.setConnectedVpnProfile(profile);
        context.startService(new Intent(context, OpenVPNService.class));
    }
}
