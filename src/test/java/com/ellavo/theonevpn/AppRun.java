/*
 * Base of the app's tests. Before each test the gateway is started, and helpers launch the app on
 * a Device, step the device until a condition holds, tap and then wait, and read text, dialogs,
 * logs and the topmost fragment. Each wait fails the test through assertTrue when its condition is
 * still false after 15 seconds.
 */
package com.ellavo.theonevpn;

import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.ellavo.theonevpn.component.DataStore;
import com.ellavo.theonevpn.host.Device;
import com.ellavo.theonevpn.model.GatewayRegionInfo;
import com.ellavo.theonevpn.view.MainActivity;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The app from the start's launch, on the gateway stand-in, as the tests drive it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppRun {
    protected Device device;

    @Before
    public void gatewayUp() throws Exception {
        Device.gatewayUp();
    }

    /** Launches and waits until the main screen offers Connect and all four regions answered. */
    protected Device launched() throws Exception {
        device = new Device().launch();
        // Launch counts as ready only when both hold. With three regions found, for example, it
        // keeps stepping until all four are found or the wait fails.
        waitFor(() -> text(R.id.connect_button).equals("Connect") && found() == 4);
        return device;
    }

    /**
     * Regions whose pings found no server keep foundAddress null and are not counted.
     */
    private int found() {
        int found = 0;
        for (GatewayRegionInfo region : DataStore.shared.gateway.regionMap.values()) {
            found += region.foundAddress != null ? 1 : 0;
        }
        return found;
    }

    protected void waitFor(BooleanSupplier condition) {
        assertTrue(device.until(condition, 15000));
    }

    protected void tap(String label, BooleanSupplier then) {
        device.tap(label);
        waitFor(then);
    }

    /** Opens the server picker and waits for its rows. */
    protected void openPicker() {
        // Rows are recognised from the screen text: Device.describe prefixes list rows with "row:
        // " and writes images as "(name)". So a row starting with the optimal_icon image means the
        // list has been filled.
        tap("button_location", () -> device.screen().contains("row: (optimal_icon)"));
    }

    protected String text(int id) {
        return ((TextView) device.activity.findViewById(id)).getText().toString();
    }

    protected boolean dialogSays(int message) {
        return device.dialog() != null && device.screen().contains(device.activity.getString(message));
    }

    protected boolean logged(String tag, String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(message)) {
                return true;
            }
        }
        return false;
    }

    /** The overlay on top of the main screen, shown, or null. */
    protected Fragment top() {
        List<Fragment> fragments = ((MainActivity) device.activity).getSupportFragmentManager().getFragments();
        // The last fragment in the manager's list is taken as the top. It counts only while its
        // view exists and is shown, so a hidden or removed overlay yields null.
        Fragment top = fragments.isEmpty() ? null : fragments.get(fragments.size() - 1);
        return top != null && top.getView() != null && top.getView().isShown() ? top : null;
    }
}
