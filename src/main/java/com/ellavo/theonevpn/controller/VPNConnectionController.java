/*
 * Drives a VPN session on top of the OpenVPN library. connect() asks the gateway chosen in
 * DataStore for a config and credentials, builds and registers a VpnProfile from them, then asks
 * delegates either to obtain the user's VPN permission or to go on starting. Status comes back
 * through a broadcast receiver registered in initialize(), which turns connection levels into
 * VPNConnectStatusEnum values for each registered delegate. connectedServer, statusConnection and
 * waitConnection are shared by these paths: connectedServer decides whether broadcasts count, and
 * a 40-second background wait reports a disconnect and a retry dialog if LEVEL_CONNECTED never
 * arrives.
 */
package com.ellavo.theonevpn.controller;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.VpnService;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.ellavo.theonevpn.R;
import com.ellavo.theonevpn.component.APIConnection;
import com.ellavo.theonevpn.component.DataStore;
import com.ellavo.theonevpn.model.GatewayModel;
import com.ellavo.theonevpn.model.Server;
import com.ellavo.theonevpn.model.StateModel;
import com.ellavo.theonevpn.util.Utils;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.IOpenVPNServiceInternal;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VPNLaunchHelper;
import de.blinkt.openvpn.core.VpnStatus;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class VPNConnectionController {

    /**
     * Single instance handed out by create(); it keeps the Context it was first built with, and
     * later create() calls ignore their argument.
     */
    public static VPNConnectionController shared;

    /**
     * Binder proxy to the OpenVPN service, set while the binding made in resumeService() is live;
     * stopVpn() skips the remote stop while it is null.
     */
    private static IOpenVPNServiceInternal mVPNService;

    /**
     * Profile built by the latest successful loadVpnProfile() call; launchOpenVPN() starts this
     * one.
     */
    private VpnProfile vpnProfile;

    /**
     * Listeners told, in list order, of each status change, error, permission request and timeout.
     */
    public List<VPNConnectionDelegate> delegates;

    public static final String BROADCAST_ACTION = "de.blinkt.openvpn.VPN_STATUS";

    private Context context;
    private BroadcastReceiver br;

    /**
     * Server described by the last config response; startVpn() copies it into connectedServer.
     */
    private Server currentServer = null;

    /**
     * Pending 40-second timeout; prepareStopVPN() cancels it with cancel(false), which lets the
     * sleep finish but keeps onPostExecute from running.
     */
    private WaitConnectionAsync waitConnection;

    /**
     * Set true only on LEVEL_CONNECTED and cleared on stop; the timeout and cancelRetryDialog()
     * read it to see whether the connection has come up.
     */
    private boolean statusConnection = false;

    /**
     * Non-null from startVpn() until a stop; checkStatus() treats the VPN as this controller's
     * only while it is set.
     */
    private Server connectedServer = null;

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mVPNService = IOpenVPNServiceInternal.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mVPNService = null;
        }
    };

    public VPNConnectionController(final Context context) {
        this.context = context;
        this.delegates = new ArrayList<>();
    }

    public static VPNConnectionController create(final Context context) {
        if (shared == null) {
            shared = new VPNConnectionController(context);
        }
        return shared;
    }

    /**
     * Registers the status receiver once, guarded by br, so repeat calls do not register twice,
     * then reports the current state; delegates added after this call miss that first report.
     */
    public void initialize() {
        if (br == null) {
            br = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    receiveStatus(context, intent);
                }
            };
            context.registerReceiver(br, new IntentFilter(BROADCAST_ACTION));
        }
        if (checkStatus()) {
            for (VPNConnectionDelegate delegate : delegates) {
                delegate.onVPNStatus(VPNConnectStatusEnum.Connected);
            }
        } else {
            for (VPNConnectionDelegate delegate : delegates) {
                delegate.onVPNStatus(VPNConnectStatusEnum.Disconnected);
            }
        }
    }

    public void connect() {
        // Without a best region there is no gateway address to request a config from, so the
        // attempt ends at once with Disconnected and an error.
        if (DataStore.shared.gateway.bestRegion == null) {
            for (VPNConnectionDelegate delegate : delegates) {
                delegate.onVPNStatus(VPNConnectStatusEnum.Disconnected);
                delegate.onVPNError(context.getString(R.string.network_error));
            }
        } else {
            for (VPNConnectionDelegate delegate : delegates) {
                delegate.onVPNStatus(VPNConnectStatusEnum.Connecting);
            }
            prepareVpn();
        }
    }

    public void disconnect() {
        for (VPNConnectionDelegate delegate : delegates) {
            delegate.onVPNStatus(VPNConnectStatusEnum.Disconnecting);
        }
        // Delegates hear Disconnecting here; Disconnected follows from receiveStatus() once a
        // NOPROCESS broadcast arrives and the VPN is inactive a second later.
        stopVpn();
    }

    public void pauseService() {
        // Must follow resumeService(); Android throws IllegalArgumentException when unbinding a
        // connection that is not bound.
        context.unbindService(mConnection);
    }

    public void resumeService() {
        final Intent intent = new Intent(context, OpenVPNService.class);
        intent.setAction("de.blinkt.openvpn.START_SERVICE");
        context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        // If a session looks active it is checked again one second later, and delegates hear
        // Disconnected only if it has dropped by then; otherwise they are told Disconnected at
        // once.
        if (checkStatus()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!checkStatus()) {
                        connectedServer = null;
                        for (VPNConnectionDelegate delegate : delegates) {
                            delegate.onVPNStatus(VPNConnectStatusEnum.Disconnected);
                        }
                    }
                }
            }, 1000);
        } else {
            for (VPNConnectionDelegate delegate : delegates) {
                delegate.onVPNStatus(VPNConnectStatusEnum.Disconnected);
            }
        }
    }

    /**
     * Stops the current tunnel and requests fresh credentials; unlike connect() it neither checks
     * bestRegion nor sends Connecting.
     */
    public void retry() {
        stopVpn();
        prepareVpn();
    }

    public void cancelRetryDialog() {
        // Restarts the 40-second timeout after the retry dialog closes, unless the connection has
        // come up meanwhile.
        if (!statusConnection) {
            waitConnection = new WaitConnectionAsync();
            waitConnection.execute();
        }
    }

    /**
     * Resets the session state shared by stopVpn() and the NOPROCESS handler in receiveStatus().
     */
    private void prepareStopVPN() {
        statusConnection = false;
        if (waitConnection != null) {
            waitConnection.cancel(false);
        }
        connectedServer = null;
    }

    private void stopVpn() {
        prepareStopVPN();
        ProfileManager.setConntectedVpnProfileDisconnected(context);
        if (mVPNService != null) {
            try {
                mVPNService.stopVPN(false);
            } catch (RemoteException e) {}
        }
    }

    private void prepareVpn() {

        final GatewayModel gateway = DataStore.shared.gateway;
        final StateModel state = DataStore.shared.state;

        String foundAddress = gateway.bestRegion.foundAddress;
        String region = gateway.bestRegion.region;
        if (!state.selectedRegion.isEmpty()) {
            region = state.selectedRegion;
        }
        final String countryShort = region;

        // The username in the URL is a short hash of a random UUID, so it differs per attempt; the
        // name used to authenticate is the one the response returns.
        final String username = Utils.shortHash(UUID.randomUUID().toString());
        String url = "https://" + foundAddress + "/g/c?region=" + region + "&username=" + username;

        APIConnection.shared.get(url, new APIConnection.Listener() {
            @Override
            public void onResult(String err, JSONObject jObject) {
                if (err == null && jObject != null) {
                    try {
                        final String configData = jObject.getString("connectionString");
                        final String hostname = jObject.getString("location");
                        final String username = jObject.getString("username");
                        final String password = jObject.getString("password");

                        // The region code fills both the first and third Server arguments, and the
                        // response's location becomes the host name, later used as the profile
                        // name.
                        currentServer = new Server(countryShort, hostname, countryShort, configData);

                        // The timeout starts before startVpn(), so its 40 seconds also cover any
                        // time the user spends on the permission prompt.
                        if (loadVpnProfile(username, password)) {
                            waitConnection = new WaitConnectionAsync();
                            waitConnection.execute();
                            startVpn();
                        } else {
                            for (VPNConnectionDelegate delegate : delegates) {
                                delegate.onVPNError(context.getString(R.string.server_error_loading_profile));
                            }
                        }
                    } catch (JSONException e) {
                        for (VPNConnectionDelegate delegate : delegates) {
                            delegate.onVPNError(e.getLocalizedMessage());
                        }
                    }
                } else {
                    for (VPNConnectionDelegate delegate : delegates) {
                        delegate.onVPNError(err);
                    }
                    Log.e(getClass().getName(), err);
                    AnalyticsController.logError(err);
                }
            }
        });
    }

    private boolean loadVpnProfile(final String username, final String password) {
        // connectionString holds Base64 text of an OpenVPN config; after parsing, authentication
        // is switched to user and password so the credentials from this response are used.
        final byte[] vpnConfigData = Base64.decode(currentServer.getConfigData(), Base64.DEFAULT);
        final ConfigParser cp = new ConfigParser();
        final InputStreamReader isr = new InputStreamReader(new ByteArrayInputStream(vpnConfigData));
        try {
            cp.parseConfig(isr);
            vpnProfile = cp.convertProfile();
            vpnProfile.mName = currentServer.getHostName();
            vpnProfile.mAuthenticationType = VpnProfile.TYPE_USERPASS;
            vpnProfile.mUsername = username;
            vpnProfile.mPassword = password;

            final ProfileManager pm = ProfileManager.getInstance(context);
            // A read or parse failure returns false before this point, and prepareVpn() then
            // reports a profile error to delegates.
            pm.addProfile(vpnProfile);
            return true;
        } catch (IOException | ConfigParser.ConfigParseError e) {
            e.printStackTrace();
            return false;
        }
    }

    private void startVpn() {
        // Set before permission is known, so status broadcasts are acted on even while the user is
        // still answering the prompt.
        connectedServer = currentServer;
        // VpnService.prepare returns an intent only when the app does not yet hold VPN permission;
        // delegates must launch it, otherwise they go straight to onServiceIntentStarted().
        Intent intent = VpnService.prepare(context);
        if (intent != null) {
            VpnStatus.updateStateString(
                "USER_VPN_PERMISSION", "", R.string.state_user_vpn_permission,
                ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT
            );
            for (VPNConnectionDelegate delegate : delegates) {
                delegate.startServiceIntent(intent);
            }
        } else {
            for (VPNConnectionDelegate delegate : delegates) {
                delegate.onServiceIntentStarted();
            }
        }
    }

    /**
     * Counts the VPN as active only when this controller started it; a tunnel seen while
     * connectedServer is null reads as inactive.
     */
    private boolean checkStatus() {
        if (connectedServer != null) {
            return VpnStatus.isVPNActive();
        }
        return false;
    }

    private void receiveStatus(Context context, Intent intent) {
        if (checkStatus()) {
            // Level broadcasts are ignored unless a session of this controller is active; the
            // status extra must name a ConnectionStatus constant for valueOf to accept it.
            changeServerStatus(ConnectionStatus.valueOf(intent.getStringExtra("status")));
        }
        String detailstatus = intent.getStringExtra("detailstatus");
        // On NOPROCESS, a check one second later clears the session and reports Disconnected only
        // if the VPN is still inactive.
        if (detailstatus.equals("NOPROCESS")) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!VpnStatus.isVPNActive()) {
                        for (VPNConnectionDelegate delegate : delegates) {
                            delegate.onVPNStatus(VPNConnectStatusEnum.Disconnected);
                        }
                        prepareStopVPN();
                    }
                }
            }, 1000);
        }
    }

    private void changeServerStatus(ConnectionStatus serverStatus) {
        // Only LEVEL_CONNECTED and LEVEL_AUTH_FAILED act here; every other level is ignored.
        switch (serverStatus) {
            case LEVEL_CONNECTED:
                // Once set, a pending or later timeout stays silent.
                statusConnection = true;
                for (VPNConnectionDelegate delegate : delegates) {
                    delegate.onVPNStatus(VPNConnectStatusEnum.Connected);
                }
                AskRatingController.shared.checkAskRating();

                if (currentServer != null) {
                    AnalyticsController.logVPNEvent(
                            currentServer.getCountryShort(),
                            currentServer.getIp(),
                            "connect"
                    );
                }
                break;
            case LEVEL_AUTH_FAILED:
                for (VPNConnectionDelegate delegate : delegates) {
                    delegate.onVPNStatus(VPNConnectStatusEnum.Disconnected);
                }
                break;
        }
    }

    /**
     * Uses the profile built by the last successful loadVpnProfile() call.
     */
    public void launchOpenVPN(Context context) {
        VPNLaunchHelper.startOpenVpn(vpnProfile, context);
    }

    /**
     * Timeout for a connection attempt: sleeps 40 seconds off the main thread, then, if no
     * LEVEL_CONNECTED has arrived, reports Disconnected and asks each delegate to show its retry
     * dialog.
     */
    private class WaitConnectionAsync extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            try {
                TimeUnit.SECONDS.sleep(40);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!statusConnection) {
                for (VPNConnectionDelegate delegate : delegates) {
                    delegate.onVPNStatus(VPNConnectStatusEnum.Disconnected);
                    delegate.onRetryDialog();
                }
            }
        }
    }
}
