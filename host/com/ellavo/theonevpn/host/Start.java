package com.ellavo.theonevpn.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: the gateway API stand-in on loopback, then the app from its launcher, on the Robolectric
 * device. It prints what the screen shows once it settles, and again after each of the steps that the
 * system property "taps" lists, comma-separated: the text or id of a view to tap, "back", "wait SECONDS",
 * "relaunch" (the app is ended and started again), "network off", "gateway down" or "gateway up".
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Robolectric's main thread would keep the JVM alive
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Device.gatewayUp();
        Device device = new Device().launch();
        show(device, "launch");
        for (String tap : System.getProperty("taps", "").split(",")) {
            tap = tap.trim();
            if (tap.isEmpty()) {
                continue;
            } else if (tap.equals("back")) {
                device.back();
            } else if (tap.startsWith("wait ")) {
                device.run(1000 * Long.parseLong(tap.substring(5).trim()));
            } else if (tap.equals("relaunch")) {
                device.relaunch();
            } else if (tap.equals("network off")) {
                ConnectivityManager connectivity = (ConnectivityManager) device.activity
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                shadowOf(connectivity).setActiveNetworkInfo(null);
            } else if (tap.equals("gateway down")) {
                Device.gatewayDown();
            } else if (tap.equals("gateway up")) {
                Device.gatewayUp();
            } else {
                device.tap(tap);
            }
            show(device, tap);
        }
        Device.gatewayDown();
    }

    private static void show(Device device, String step) {
        device.settle();
        System.out.println("> " + step + "\n" + device.activity.getClass().getSimpleName()
                + (device.activity.isFinishing() ? " (finished)" : "") + ":\n"
                + device.screen() + device.newLogs());
    }
}
