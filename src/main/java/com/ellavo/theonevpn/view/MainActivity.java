/*
 * Main VPN screen: a connect button with two spinning rings, a region picker and a stack of
 * overlay fragments. It registers as delegate with the shared gateway, server-list and VPN
 * controllers on resume and unregisters on pause. Their callbacks drive the screen: once all
 * regions are pinged or a best region is found, the VPN controller is initialized, and each VPN
 * status becomes a progress of 0, 50 or 100 that sets the button text, colours and whether the
 * rings turn. Overlays are added with showFragment and removed with hideFragment, hideAllFragments
 * or the back key.
 */
package com.ellavo.theonevpn.view;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.ellavo.theonevpn.Config;
import com.ellavo.theonevpn.R;
import com.ellavo.theonevpn.component.APIConnection;
import com.ellavo.theonevpn.component.DataStore;
import com.ellavo.theonevpn.controller.AdsController;
import com.ellavo.theonevpn.controller.AskRatingController;
import com.ellavo.theonevpn.controller.AskRatingDelegate;
import com.ellavo.theonevpn.controller.GatewayDataController;
import com.ellavo.theonevpn.controller.GatewayDataDelegate;
import com.ellavo.theonevpn.controller.ServerListController;
import com.ellavo.theonevpn.controller.ServerListDelegate;
import com.ellavo.theonevpn.controller.VPNConnectStatusEnum;
import com.ellavo.theonevpn.controller.VPNConnectionController;
import com.ellavo.theonevpn.controller.VPNConnectionDelegate;
import com.ellavo.theonevpn.model.GatewayRegionInfo;
import com.ellavo.theonevpn.model.ServerListEnum;

import de.blinkt.openvpn.core.VpnStatus;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Map;

public class MainActivity extends BaseActivity implements GatewayDataDelegate, AskRatingDelegate, ServerListDelegate, VPNConnectionDelegate {
    /**
     * Request code passed to startActivityForResult and matched in onActivityResult.
     */
    private static final int START_VPN_PROFILE = 70;
    /**
     * Starts at -1, outside the 0, 50 and 100 used elsewhere; setPreparingStatus sets it to 50
     * during onCreate.
     */
    private int connectionProgress = -1;

    private ObjectAnimator connectCircleAnimator;
    private ObjectAnimator connectRotorAnimator;

    /**
     * Set on the first onResume; read there and in onVPNStatus.
     */
    private boolean isInitialized;

    private String selectedRegion = "";
    private RequestQueue requestQueue = null;

    /**
     * Shown overlay fragments, newest at the head: push and peek both work on the head, so peek
     * returns the top one.
     */
    private ArrayDeque<Fragment> fragmentStack = new ArrayDeque<>();
    /**
     * The fragment that was on top when the latest one was shown; the new fragment hides it from
     * its onViewCreated through hideLastFragment.
     */
    private Fragment lastFragment = null;

    protected VPNConnectStatusEnum connectionStatus = VPNConnectStatusEnum.Unknown;

    public void showFragment(Fragment fragment) {
        // commit schedules the add rather than running it at once, so lastFragment below is
        // already set when the new fragment's onViewCreated calls hideLastFragment.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(R.id.fragment_placeholder, fragment);
        ft.commit();

        // Example: with A shown, showing B sets lastFragment to A and makes B the head; when
        // nothing was shown, lastFragment becomes null.
        if(!fragmentStack.isEmpty()) {
            lastFragment = fragmentStack.peek();
        } else {
            lastFragment = null;
        }

        fragmentStack.push(fragment);
    }

    public void hideLastFragment() {
        // Does nothing when the newest fragment was shown on an empty stack.
        if(lastFragment != null) {
            lastFragment.getView().setVisibility(View.INVISIBLE);
        }
    }

    public void hideFragment(Fragment fragment) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.remove(fragment);
        ft.commit();

        // Removes the fragment wherever it sits, then makes the new head visible again, since
        // hideLastFragment may have hidden it.
        fragmentStack.remove(fragment);
        if(!fragmentStack.isEmpty()) {
            fragmentStack.peek().getView().setVisibility(View.VISIBLE);
        }
    }

    public void hideAllFragments() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Every fragment is removed in one transaction; lastFragment keeps its value.
        while (!fragmentStack.isEmpty()) {
            ft.remove(fragmentStack.pop());
        }
        ft.commit();
    }

    @Override
    public void onBackPressed() {
        // With no overlay shown the press is consumed: super is never called, so the activity
        // stays open.
        if(fragmentStack.isEmpty()) return;

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // Pops the top overlay and then shows the one under it, as hideFragment does for the head.
        fragmentTransaction.remove(fragmentStack.pop());
        fragmentTransaction.commit();

        if(!fragmentStack.isEmpty()) {
            fragmentStack.peek().getView().setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The data store and API client are set up first, before the layout and the shared
        // controllers are touched.
        DataStore.init(getApplicationContext());
        APIConnection.init(getApplicationContext());

        setContentView(R.layout.activity_main);
        final MainActivity self = this;

        // The gateway controller keeps a reference to this activity, and the rating controller
        // calls back through this delegate.
        GatewayDataController.shared.activity = this;
        AskRatingController.shared.delegate = this;
        VPNConnectionController.create(getApplicationContext());

        ((Button)findViewById(R.id.connect_button)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Taps act only in Connected or Disconnected; in any other status,
                        // including Unknown, they are ignored.
                        if(self.connectionStatus == VPNConnectStatusEnum.Connected) {
                            VPNConnectionController.shared.disconnect();
                        } else if(self.connectionStatus == VPNConnectStatusEnum.Disconnected) {
                            VPNConnectionController.shared.connect();
                        }
                    }
                });

        ((Button)findViewById(R.id.button_main_menu)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                self.showFragment(new MainMenuFragment());
            }
        });

        ((Button)findViewById(R.id.button_location)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                self.showFragment(new SelectServerFragment());
            }
        });

        View view = findViewById(R.id.connect_circle);
        view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // The circle turns from 0 to 360 degrees and the rotor from 360 to 0, so they spin in
        // opposite directions, one turn every 2000 ms without end; setConnectProgress pauses and
        // resumes them.
        connectCircleAnimator =
                ObjectAnimator.ofFloat(view, "rotation", 0f, 360f);
        connectCircleAnimator.setDuration(2000);
        connectCircleAnimator.setInterpolator(new LinearInterpolator());
        connectCircleAnimator.setRepeatCount(ValueAnimator.INFINITE);
        connectCircleAnimator.setRepeatMode(ValueAnimator.RESTART);
        connectCircleAnimator.start();

        view = findViewById(R.id.connect_rotor);
        view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        connectRotorAnimator =
                ObjectAnimator.ofFloat(view, "rotation", 360f, 0f);
        connectRotorAnimator.setDuration(2000);
        connectRotorAnimator.setInterpolator(new LinearInterpolator());
        connectRotorAnimator.setRepeatCount(ValueAnimator.INFINITE);
        connectRotorAnimator.setRepeatMode(ValueAnimator.RESTART);
        connectRotorAnimator.start();

        isInitialized = false;

        // Shows the wait text while regions are pinged; progress is set to 50 without
        // setConnectProgress, so colours and images are not changed here.
        setPreparingStatus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        VPNConnectionController.shared.resumeService();

        // Only the first resume pings all regions, and later resumes after onPause skip it;
        // setting the flag also lets onVPNStatus act from now on.
        if(!isInitialized) {
            isInitialized = true;
            GatewayDataController.shared.pingAllRegions();
        }

        // Delegates are added on each resume and removed in onPause, so callbacks reach this
        // activity only between onResume and onPause.
        GatewayDataController.shared.delegates.add(this);
        ServerListController.shared.delegates.add(this);
        VPNConnectionController.shared.delegates.add(this);
        // Called after registration, so any callback it triggers reaches this activity.
        ServerListController.shared.checkStatus();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DataStore.shared.persist();
    }

    @Override
    protected void onPause() {
        super.onPause();
        VPNConnectionController.shared.pauseService();
        ServerListController.shared.delegates.remove(this);
        VPNConnectionController.shared.delegates.remove(this);
        GatewayDataController.shared.delegates.remove(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for START_VPN_PROFILE launches OpenVPN; cancelled results and
        // other request codes are ignored.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == START_VPN_PROFILE) {
                VPNConnectionController.shared.launchOpenVPN(getBaseContext());
            }
        }
    }

    private void setPreparingStatus() {
        connectionStatus = VPNConnectStatusEnum.Preparing;
        connectionProgress = 50;

        // new Handler() binds to the calling thread's looper, which is the main thread when this
        // is called from onCreate or a dialog click; the view update runs on a later loop pass.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                final Button connectButton = (Button) findViewById(R.id.connect_button);

                connectButton.setText(R.string.please_wait);

                // Resumes the rings in case an earlier status paused them.
                if (connectCircleAnimator.isPaused()) connectCircleAnimator.resume();
                if (connectRotorAnimator.isPaused()) connectRotorAnimator.resume();
            }
        });
    }

    private void setConnectProgress(int progress) {
        // Repeated progress values are skipped, so Connecting followed by Preparing, both 50,
        // updates the view once.
        if(connectionProgress == progress) return;

        // The field is stored before posting, and the posted runnable reads it only when it runs,
        // so if two calls are queued, both runs apply the latest value.
        connectionProgress = progress;
        final MainActivity self = this;

        new Handler().post(new Runnable() {
            @Override
            public void run() {
                final Button connectButton = (Button) findViewById(R.id.connect_button);
                final ImageView connectCircle = (ImageView) findViewById(R.id.connect_circle);
                final ImageView connectRotor = (ImageView) findViewById(R.id.connect_rotor);

                // 100 shows the green connected look with a Disconnect label and 0 the blue idle
                // look with Connect; 50 changes only the text to the wait label and keeps the last
                // colours.
                if(self.connectionProgress == 100) {
                    connectButton.setShadowLayer(12, 4, 4,
                            self.getResources().getColor(R.color.green_glow));
                    connectButton.setTextColor(self.getResources().getColor(R.color.green));
                    connectButton.setText(R.string.disconnect);
                    connectCircle.setImageDrawable(self
                                                    .getResources()
                                                    .getDrawable(R.drawable.connected_circle));
                    connectRotor.setImageDrawable(self
                                                    .getResources()
                                                    .getDrawable(R.drawable.connected_rotor));
                } else if(self.connectionProgress == 0) {
                    connectButton.setShadowLayer(12, 4, 4,
                                            self.getResources().getColor(R.color.blue_glow));
                    connectButton.setTextColor(self.getResources().getColor(R.color.blue));
                    connectButton.setText(R.string.connect);
                    connectCircle.setImageDrawable(self
                                                        .getResources()
                                                        .getDrawable(R.drawable.idle_circle));
                    connectRotor.setImageDrawable(self
                                                        .getResources()
                                                        .getDrawable(R.drawable.idle_rotor));
                } else {
                    connectButton.setText(R.string.please_wait);
                }

                // The rings turn only strictly between 0 and 100 and are paused at 0 or 100; the
                // isPaused checks avoid calling pause or resume twice.
                if (self.connectionProgress > 0 && self.connectionProgress < 100) {
                    if (connectCircleAnimator.isPaused())
                        connectCircleAnimator.resume();
                    if (connectRotorAnimator.isPaused())
                        connectRotorAnimator.resume();
                } else {
                    if (!connectCircleAnimator.isPaused()) connectCircleAnimator.pause();
                    if (!connectRotorAnimator.isPaused()) connectRotorAnimator.pause();
                }
            }
        });
    }

    private RequestQueue getRequestQueue() {
        // Created lazily on first use from the application context, then reused.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return requestQueue;
    }

    @Override
    public void selectServerList(ServerListEnum serverListType) {
    }

    @Override
    public void updateGatewayList(Map<String, List<String>> gateways) {
    }

    @Override
    public void regionPing(GatewayRegionInfo info, boolean isAllRegionsChecked) {
        // Once every region has been checked, the VPN status is initialized.
        if(isAllRegionsChecked) {
            VPNConnectionController.shared.initialize();
        }
    }

    @Override
    public void foundBestRegion(GatewayRegionInfo bestRegionInfo) {
        // Once a best region is known, the gateway list is refreshed before the VPN controller is
        // initialized.
        GatewayDataController.shared.updateGatewayList();
        VPNConnectionController.shared.initialize();
    }

    @Override
    public void serverListStatus(Map<String, GatewayRegionInfo> gateways, GatewayRegionInfo best) {

    }

    @Override
    public void selectRegion(String region, boolean onInit) {
        selectedRegion = region;
        TextView buttonText = (TextView)findViewById(R.id.button_location_text);
        ImageView buttonFlag = (ImageView)findViewById(R.id.button_location_flag);

        // An empty region means the optimal choice, shown with its own label and icon; any other
        // value is the key into Config's name and flag maps.
        if (region.isEmpty()) {
            buttonText.setText(getString(R.string.optimal_location));
            buttonFlag.setImageDrawable(getResources().getDrawable(R.drawable.optimal_icon));
        }
        else {
            buttonText.setText(getString(Config.regionNamesId.get(region)));
            buttonFlag.setImageDrawable(getResources().getDrawable(Config.regionFlagImagesId.get(region)));
        }

    }

    @Override
    public void onPremiumExpired() {

    }

    @Override
    public void selectRegionFailed() {

    }

    @Override
    public void showAskRating() {
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.ask_rating_text))
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Yes opens the rating through MainMenuFragment.rateApp; No just closes
                        // the dialog.
                        MainMenuFragment.rateApp(MainActivity.this);
                    }
                })
                .setNegativeButton(getString(R.string.no), null)
                .create().show();
    }

    @Override
    public void onVPNStatus(VPNConnectStatusEnum status) {
        // Statuses that arrive before the first onResume are dropped, and connectionStatus stays
        // Preparing until then.
        if(!isInitialized) return;
        // Stored first, so the next tap on the connect button sees this status.
        connectionStatus = status;

        switch (status) {
            case Unknown:
                setConnectProgress(0);
                break;
            case Connected:
                setConnectProgress(100);
                break;
            case Preparing:
                setConnectProgress(50);
                break;
            case Connecting:
                setConnectProgress(50);
                break;
            case Disconnected:
                // The interstitial appears only when leaving a nonzero progress: Connected (100)
                // then Disconnected shows it and sets 0, while a second Disconnected at 0 does
                // not. setConnectProgress updates the field synchronously, so this check still
                // sees the previous value.
                if(connectionProgress > 0) {
                    AdsController.shared().presentInterstitial();
                }

                setConnectProgress(0);
                break;
            case Disconnecting:
                setConnectProgress(50);
                break;
        }
    }

    @Override
    public void onVPNError(String reason) {
        // Resets the button to idle before asking the user to retry.
        setConnectProgress(0);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final MainActivity self = this;
        String message = getString(R.string.network_error);

        builder.setMessage(message)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();

                        // OK restarts the startup sequence: the screen goes back to preparing, the
                        // gateway controller is reset and all regions are pinged again, which
                        // leads through regionPing or foundBestRegion to initializing the VPN
                        // controller once more.
                        self.setPreparingStatus();
                        GatewayDataController.shared.reset();
                        GatewayDataController.shared.pingAllRegions();
                    }
                });
        builder.create().show();
    }

    @Override
    public void startServiceIntent(Intent intent) {
        try {
            startActivityForResult(intent, START_VPN_PROFILE);
        } catch (ActivityNotFoundException e) {
            // Some system images ship without VPN support
            VpnStatus.logError(R.string.no_vpn_support_image);
            // The button returns to its idle state after the failure is logged.
            setConnectProgress(0);
        }
    }
    @Override
    public void onServiceIntentStarted() {
        // Takes the onActivityResult path as if the system had returned success for
        // START_VPN_PROFILE, so OpenVPN is launched the same way.
        onActivityResult(START_VPN_PROFILE, Activity.RESULT_OK, null);
    }

    @Override
    public void onRetryDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(getString(R.string.try_another_server_text))
                .setPositiveButton(getString(R.string.try_another_server_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                // Try another server hands off to the controller's retry; the
                                // other button calls cancelRetryDialog before dismissing.
                                VPNConnectionController.shared.retry();
                            }
                        })
                .setNegativeButton(getString(R.string.try_another_server_no),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                VPNConnectionController.shared.cancelRetryDialog();
                                dialog.cancel();
                            }
                        });
        builder.create().show();
    }
}
