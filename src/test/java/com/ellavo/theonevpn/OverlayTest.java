/*
 * Drives the overlays over the main screen: the menu, rating, about and policy pages, the server
 * picker, the VIP purchase screen, the rating prompt and back handling. Each step taps a view by
 * its text or resource id name, then waits until top() returns the expected fragment class, or
 * null once the overlay is closed. Opened links are checked through Device.opened, which collects
 * the data URIs of activities the app starts.
 */
package com.ellavo.theonevpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import com.ellavo.theonevpn.component.DataStore;
import com.ellavo.theonevpn.view.AboutMenuFragment;
import com.ellavo.theonevpn.view.AboutPolicyFragment;
import com.ellavo.theonevpn.view.MainMenuFragment;
import com.ellavo.theonevpn.view.SelectServerFragment;
import com.ellavo.theonevpn.view.VipPurchaseFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class OverlayTest extends AppRun {
    /**
     * The URI that the menu's rate entry and the rating prompt's Yes are expected to open while
     * nothing blocks it.
     */
    private static final Uri STORE = Uri.parse("market://details?id=com.ellavo.theonevpn");

    private String page() {
        // Reads the HTML the policy fragment last passed to loadDataWithBaseURL. It needs a shown
        // overlay, since top() returns null otherwise.
        WebView page = top().getView().findViewById(R.id.about_policy_webview);
        return shadowOf(page).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void theMenuRatesInTheStoreOrOnItsWebPageAndOpensTheServerList() throws Exception {
        launched();
        tap("button_main_menu", () -> top() instanceof MainMenuFragment);
        tap("button_main_menu_rate", () -> device.opened.contains(STORE));

        // With no store app, the store's web page
        Application app = RuntimeEnvironment.getApplication();
        Uri web = Uri.parse("https://play.google.com/store/apps/details?id=com.ellavo.theonevpn");
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Registers a browser activity for viewing the web URI. With checkActivities on, a start
        // whose intent no activity resolves fails, so the store URI now fails and the web URI is
        // what gets opened.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), browser);
        shadowOf(app).checkActivities(true);
        tap("button_main_menu_rate", () -> device.opened.contains(web));

        tap("button_main_menu_server_list", () -> top() instanceof SelectServerFragment);
        tap("button_close_about_menu", () -> top() == null);
    }

    @Test
    public void aboutShowsTheVersionAndBothPolicyPages() throws Exception {
        launched();
        tap("button_main_menu", () -> top() instanceof MainMenuFragment);
        tap("button_main_menu_about", () -> top() instanceof AboutMenuFragment);
        assertEquals("1.0", text(R.id.about_text_version));

        tap("button_about_menu_privacy_policy", () -> top() instanceof AboutPolicyFragment);
        assertTrue(page().contains("<h1>Privacy policy</h1>"));
        tap("button_back_about_menu", () -> top() instanceof AboutMenuFragment);
        tap("button_about_menu_tos", () -> top() instanceof AboutPolicyFragment);
        assertTrue(page().contains("<h1>Terms of service</h1>"));
        tap("button_close_about_menu", () -> top() == null);
    }

    @Test
    public void aPickedRegionIsShownAndConnectedToAndOptimalClearsIt() throws Exception {
        launched();
        openPicker();
        ListView list = top().getView().findViewById(R.id.server_list_view);
        // The rows include the Optimal location entry, which the test taps further down.
        assertEquals(5, list.getAdapter().getCount());

        tap("Germany", () -> top() == null);
        assertEquals("Germany", text(R.id.button_location_text));
        ImageView flag = device.activity.findViewById(R.id.button_location_flag);
        assertEquals(R.drawable.flag_de, shadowOf(flag.getDrawable()).getCreatedFromResId());
        // The connection to the picked region is confirmed through the OpenVPN log naming the
        // server reached.
        tap("Connect", () -> logged("OpenVPN", "connected to 127.0.0.1:11943"));

        openPicker();
        tap("Optimal location", () -> top() == null);
        // Optimal location clears the selection to an empty string, not null.
        assertEquals("", DataStore.shared.state.selectedRegion);
        assertEquals("Optimal location", text(R.id.button_location_text));
    }

    @Test
    public void aVipPickWithoutPremiumShowsThePurchaseScreen() throws Exception {
        launched();
        openPicker();
        // The active tab shows up in the screen text as the name of its drawable resource, which
        // Device reports for the app's own resources.
        tap("VIP", () -> device.screen().contains("vip_tab_button_active"));
        tap("Germany", () -> top() instanceof VipPurchaseFragment);
        // An empty selection and no premium token show that the VIP pick took no effect without a
        // purchase.
        assertEquals("", DataStore.shared.state.selectedRegion);
        assertNull(DataStore.shared.purchase.premiumToken);
    }

    @Test
    public void theRatingPromptComesAtTheCountersMaximumAndYesOpensTheStore() throws Exception {
        launched();
        // With the counter at its maximum, one more successful connection raises it to maximum
        // plus one and brings up the rating prompt.
        DataStore.shared.state.ratingCounter = Config.RatingCounterMax;
        tap("Connect", () -> dialogSays(R.string.ask_rating_text));
        assertEquals(Config.RatingCounterMax + 1, DataStore.shared.state.ratingCounter);
        tap("Yes", () -> device.opened.contains(STORE));
    }

    @Test
    public void backPopsTheTopOverlayAndDoesNothingWithoutOne() throws Exception {
        launched();
        // Back with no overlay leaves the activity running.
        device.back();
        assertFalse(device.activity.isFinishing());

        tap("button_main_menu", () -> top() instanceof MainMenuFragment);
        tap("button_main_menu_about", () -> top() instanceof AboutMenuFragment);
        // Each back removes only the top overlay: About gives way to the menu, then the menu to
        // none.
        device.back();
        waitFor(() -> top() instanceof MainMenuFragment);
        device.back();
        waitFor(() -> top() == null);
    }
}
