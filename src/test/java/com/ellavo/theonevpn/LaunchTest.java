/*
 * Checks the launch path from the splash screen. With a network, launch ends on MainActivity after
 * creating three notification channels. With the active network cleared, it stays on the splash
 * screen, shows the network error dialog and finishes once OK is tapped.
 */
package com.ellavo.theonevpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;

import com.ellavo.theonevpn.host.Device;
import com.ellavo.theonevpn.view.MainActivity;
import com.ellavo.theonevpn.view.SplashActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LaunchTest extends AppRun {

    @Test
    public void onlineTheSplashHandsOnToTheMainScreen() throws Exception {
        // Launched directly, not through launched(), because this test does not need the regions
        // to be found.
        device = new Device().launch();
        assertEquals(MainActivity.class, device.activity.getClass());
        NotificationManager notifications = device.activity.getSystemService(NotificationManager.class);
        assertEquals(3, notifications.getNotificationChannels().size());
    }

    @Test
    public void offlineTheSplashShowsTheNetworkErrorAndOkBacksOut() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Cleared before launch, so the splash screen sees no active network from its start.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        device = new Device().launch();

        assertEquals(SplashActivity.class, device.activity.getClass());
        assertTrue(dialogSays(R.string.network_error_message));
        tap("OK", () -> device.activity.isFinishing());
    }
}
