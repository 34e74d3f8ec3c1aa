/*
 * Drives connecting and disconnecting through the main screen's button. The tests cover a
 * connection to the best region, a retry dialog when a server gives no answer, and an error dialog
 * when the gateway request fails. Each test waits on the button text or a dialog's text, then
 * checks VpnStatus and the tagged logs.
 */
package com.ellavo.theonevpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import com.ellavo.theonevpn.component.DataStore;
import com.ellavo.theonevpn.host.Device;

import de.blinkt.openvpn.core.VpnStatus;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class ConnectionTest extends AppRun {

    private boolean buttonSays(String text) {
        return text(R.id.connect_button).equals(text);
    }

    @Test
    public void connectReachesTheBestRegionsServerAndDisconnectShowsTheInterstitial() throws Exception {
        launched();
        tap("Connect", () -> buttonSays("Disconnect"));
        assertTrue(VpnStatus.isVPNActive());
        assertTrue(logged("OpenVPN", "connected to 127.0.0.1:11941"));
        ImageView circle = device.activity.findViewById(R.id.connect_circle);
        assertEquals(R.drawable.connected_circle, shadowOf(circle.getDrawable()).getCreatedFromResId());

        // The Appnext log count before Disconnect marks where new entries begin, so the entry at
        // that index is the first one logged after the tap.
        int shown = ShadowLog.getLogsForTag("Appnext").size();
        tap("Disconnect", () -> buttonSays("Connect"));
        assertFalse(VpnStatus.isVPNActive());
        assertTrue(ShadowLog.getLogsForTag("Appnext").get(shown).msg.startsWith("interstitial shown"));
    }

    @Test
    public void withNoAnswerTheRetryDialogOffersAnotherServer() throws Exception {
        launched();
        DataStore.shared.state.selectedRegion = "jp";
        // The 40 s wait for a connection ends at once
        ShadowPausedAsyncTask.overrideExecutor(command -> {
            Thread.currentThread().interrupt();
            command.run();
        });
        tap("Connect", () -> dialogSays(R.string.try_another_server_text)
                && logged("OpenVPN", "no reply from 127.0.0.1:11945"));

        // After No, the same retry prompt is expected to come back rather than the attempt ending.
        device.tap("No");
        waitFor(() -> dialogSays(R.string.try_another_server_text));

        // Restoring the default executor lets the next attempt wait normally, so Yes can reach a
        // connected state.
        ShadowPausedAsyncTask.overrideExecutor(null);
        tap("Yes", () -> buttonSays("Disconnect"));
        assertTrue(logged("OpenVPN", "connected to 127.0.0.1:11946"));
    }

    @Test
    public void aFailedRequestShowsTheErrorAndOkFindsTheGatewaysAgain() throws Exception {
        launched();
        Device.gatewayDown();
        tap("Connect", () -> dialogSays(R.string.network_error));

        Device.gatewayUp();
        // The time is taken after the gateway is back. The OK condition needs a best region found
        // later than this, so a region found before the failure does not satisfy it.
        long ok = System.currentTimeMillis();
        tap("OK", () -> DataStore.shared.gateway.bestRegion != null
                && DataStore.shared.gateway.bestRegion.foundTime > ok && buttonSays("Connect"));
    }
}
