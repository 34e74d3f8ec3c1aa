// Stand-in for the OpenVPN library's tunnel service (de.blinkt.openvpn), which no reachable registry
// serves. The tunnel is a device-like part: this opens no tun device and carries no traffic. It reports
// the status a real tunnel would: connected once a TCP connect to the profile's remote host and port
// succeeds, else it stays connecting; stopVPN ends it with the detail status NOPROCESS.
package de.blinkt.openvpn.core;

import android.content.Intent;
import android.net.VpnService;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import de.blinkt.openvpn.VpnProfile;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class OpenVPNService extends VpnService {
    public static final String BROADCAST_ACTION = "de.blinkt.openvpn.VPN_STATUS";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile Thread tunnel;

    private final IOpenVPNServiceInternal.Stub binder = new IOpenVPNServiceInternal.Stub() {
        @Override
        public boolean stopVPN(boolean replaceConnection) {
            tunnel = null;
            report("NOPROCESS", ConnectionStatus.LEVEL_NOTCONNECTED);
            return true;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final VpnProfile profile = ProfileManager.getConnectedVpnProfile();
        if (profile == null) {
            return START_NOT_STICKY;
        }
        report("CONNECTING", ConnectionStatus.LEVEL_CONNECTING);
        tunnel = new Thread() {
            @Override
            public void run() {
                final Thread self = this;
                try (Socket socket = new Socket()) {
                    socket.connect(new InetSocketAddress(profile.remoteHost, profile.remotePort), 5000);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (tunnel == self) {
                                Log.i("OpenVPN", "connected to " + profile.remoteHost + ":" + profile.remotePort);
                                report("CONNECTED", ConnectionStatus.LEVEL_CONNECTED);
                            }
                        }
                    });
                } catch (IOException e) {
                    Log.i("OpenVPN", "no reply from " + profile.remoteHost + ":" + profile.remotePort);
                }
            }
        };
        tunnel.start();
        return START_NOT_STICKY;
    }

    private void report(String state, ConnectionStatus level) {
        VpnStatus.updateStateString(state, "", 0, level);
        Intent intent = new Intent(BROADCAST_ACTION);
        intent.putExtra("status", level.name());
        intent.putExtra("detailstatus", state);
        sendBroadcast(intent);
    }
}
