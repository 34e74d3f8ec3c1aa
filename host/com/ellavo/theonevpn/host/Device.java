package com.ellavo.theonevpn.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.ellavo.theonevpn.R;
import com.ellavo.theonevpn.component.APIConnection;
import com.ellavo.theonevpn.component.DataStore;
import com.ellavo.theonevpn.controller.AskRatingController;
import com.ellavo.theonevpn.controller.GatewayDataController;
import com.ellavo.theonevpn.controller.ServerListController;
import com.ellavo.theonevpn.controller.VPNConnectionController;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.VpnStatus;

import gateway.GatewayServer;

import java.io.IOException;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start's device, on Robolectric (the host): it launches the app from its manifest's launcher
 * intent, plays the parts of the system that Robolectric leaves out (it starts and binds the tunnel
 * service, and grants the VPN consent as the user would), runs the main looper as a device would,
 * taps what a user taps and tells what the screen shows.
 */
public class Device {
    private static GatewayServer gateway;
    private static boolean gatewayRunning;

    public Activity activity;
    /** What the app opened outside itself, such as the store page. */
    public final List<Uri> opened = new ArrayList<>();
    private ActivityController<? extends Activity> controller;
    private OpenVPNService service;
    private int logsShown;

    /**
     * Starts the gateway API stand-in on loopback, from its data file, once it is not running. The
     * device trusts the stand-in's certificate, as a phone trusts a real gateway's.
     */
    public static void gatewayUp() throws IOException, GeneralSecurityException {
        if (gateway == null) {
            gateway = new GatewayServer(Paths.get(GatewayServer.DEFAULT_DATA), GatewayServer.DEFAULT_PORT);
            HttpsURLConnection.setDefaultSSLSocketFactory(gateway.tls.getSocketFactory());
        }
        if (!gatewayRunning) {
            gateway.start();
            gatewayRunning = true;
        }
    }

    public static void gatewayDown() {
        if (gatewayRunning) {
            gateway.stop();
            gatewayRunning = false;
        }
    }

    /** Starts the app as a new process would: its singletons afresh, its preferences kept. */
    @SuppressWarnings("unchecked")
    public Device launch() throws ClassNotFoundException {
        if (APIConnection.shared != null) {
            // The last process ends: nothing it asked the network for comes back
            RequestQueue queue = ReflectionHelpers.getField(APIConnection.shared, "requestQueue");
            queue.cancelAll(new RequestQueue.RequestFilter() {
                @Override
                public boolean apply(Request<?> request) {
                    return true;
                }
            });
            queue.stop();
        }
        DataStore.shared = null;
        APIConnection.shared = null;
        VPNConnectionController.shared = null;
        GatewayDataController.shared = new GatewayDataController();
        ServerListController.shared = new ServerListController();
        AskRatingController.shared = new AskRatingController();
        VpnStatus.updateStateString("NOPROCESS", "", 0, ConnectionStatus.LEVEL_NOTCONNECTED);

        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(OpenVPNService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, OpenVPNService.class), service.onBind(null));
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        while (intent != null) {
            Class<? extends Activity> type =
                    (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            controller = Robolectric.buildActivity(type, intent).setup();
            activity = controller.get();
            intent = activity.isFinishing() ? shadowOf(activity).getNextStartedActivity() : null;
        }
        return this;
    }

    /** The app is stopped, as the system ends it, and started again. */
    public Device relaunch() throws ClassNotFoundException {
        controller.pause().stop().destroy();
        return launch();
    }

    /** One turn of the device: the main looper runs, the system answers what the app asked of it. */
    public void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        Application app = RuntimeEnvironment.getApplication();
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            // Robolectric lists the app's binds too; the bind to the tunnel service starts nothing
            if (!"de.blinkt.openvpn.START_SERVICE".equals(started.getAction())) {
                service.onStartCommand(started, 0, 1);
            }
        }
        ShadowActivity.IntentForResult forResult = shadowOf(activity).getNextStartedActivityForResult();
        if (forResult != null && forResult.requestCode >= 0) {
            System.out.println("(system) VPN consent asked: granted");
            shadowOf(activity).receiveResult(forResult.intent, Activity.RESULT_OK, null);
        }
        Intent opened = shadowOf(activity).getNextStartedActivity();
        if (opened != null && opened.getData() != null) {
            System.out.println("(system) opens " + opened.getData());
            this.opened.add(opened.getData());
        }
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void run(long millis) {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            step();
        }
    }

    /** Runs until the condition holds; false if it does not within the time. */
    public boolean until(BooleanSupplier condition, long millis) {
        for (long end = System.currentTimeMillis() + millis; !condition.getAsBoolean(); step()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
        }
        return true;
    }

    /** Runs until what the screen shows has not changed for a second and a half, a minute at most. */
    public void settle() {
        String last = screen();
        long since = System.currentTimeMillis();
        for (long end = since + 60000; System.currentTimeMillis() < end; ) {
            step();
            String now = screen();
            if (!now.equals(last)) {
                last = now;
                since = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - since > 1500) {
                return;
            }
        }
    }

    public Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The open dialog, else the visible overlay on top, else the activity's window. */
    private View top() {
        if (dialog() != null) {
            return dialog().getWindow().getDecorView();
        }
        ViewGroup overlays = activity.findViewById(R.id.fragment_placeholder);
        for (int i = overlays == null ? -1 : overlays.getChildCount() - 1; i >= 0; i--) {
            if (overlays.getChildAt(i).getVisibility() == View.VISIBLE) {
                return overlays.getChildAt(i);
            }
        }
        return activity.getWindow().getDecorView();
    }

    /** Taps the visible view whose text or id is the label; a list row by a text in it. */
    public void tap(String label) {
        View view = find(top(), label);
        if (view == null) {
            throw new IllegalArgumentException("Nothing to tap on the screen: " + label);
        }
        for (View row = view; row.getParent() instanceof View; row = (View) row.getParent()) {
            if (row.getParent() instanceof ListView) {
                ListView list = (ListView) row.getParent();
                int position = list.getPositionForView(row);
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        view.performClick();
    }

    public void back() {
        activity.onBackPressed();
    }

    private View find(View view, String label) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(label)
                || view.getId() > 0 && label.equals(name(view.getId()))) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), label);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** What the screen shows, a line a view (a list row on one line). */
    public String screen() {
        List<String> lines = new ArrayList<>();
        describe(top(), lines);
        StringBuilder out = new StringBuilder(dialog() != null ? "dialog:\n" : "");
        for (String line : lines) {
            out.append("  ").append(line).append('\n');
        }
        return out.toString();
    }

    /** What the ad and tunnel stand-ins logged since the last call. */
    public String newLogs() {
        StringBuilder out = new StringBuilder();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (; logsShown < logs.size(); logsShown++) {
            ShadowLog.LogItem item = logs.get(logsShown);
            if (item.tag.equals("Appnext") || item.tag.equals("OpenVPN")) {
                out.append("  log ").append(item.tag).append(": ").append(item.msg).append('\n');
            }
        }
        return out.toString();
    }

    private void describe(View view, List<String> lines) {
        if (!view.isShown()) {
            return;
        }
        String text = null;
        if (view instanceof WebView) {
            String page = shadowOf((WebView) view).getLastLoadDataWithBaseURL().data;
            text = page.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text = ((TextView) view).getText().toString();
            String background = drawable(view.getBackground());
            text = view instanceof Button ? "[" + text + (background != null ? " | " + background : "") + "]" : text;
        } else if (view instanceof ImageView) {
            text = drawable(((ImageView) view).getDrawable());
            text = text != null ? "(" + text + ")" : null;
        }
        if (text != null) {
            lines.add(text);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View child = ((ViewGroup) view).getChildAt(i);
            if (view instanceof ListView) {
                List<String> row = new ArrayList<>();
                describe(child, row);
                lines.add("row: " + String.join(" ", row));
            } else {
                describe(child, lines);
            }
        }
    }

    private String drawable(Drawable drawable) {
        int id = drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
        return id > 0 && activity.getResources().getResourcePackageName(id).equals(activity.getPackageName())
                ? name(id) : null;
    }

    private String name(int id) {
        try {
            return activity.getResources().getResourceEntryName(id);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
