// Replacement for the OpenVPN library (de.blinkt.openvpn), which no reachable registry serves: keeps the
// tunnel's last level and logs its states and errors.
package de.blinkt.openvpn.core;

import android.util.Log;

public class VpnStatus {
    private static ConnectionStatus lastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;

    public static synchronized void updateStateString(String state, String message, int resid,
                                                      ConnectionStatus level) {
        lastLevel = level;
        Log.i("OpenVPN", state + " " + level + " " + message);
    }

    // Active while the tunnel is up
    public static synchronized boolean isVPNActive() {
        return lastLevel == ConnectionStatus.LEVEL_CONNECTED;
    }

    public static void logError(int resid) {
        Log.e("OpenVPN", "error, resource " + resid);
    }
}
