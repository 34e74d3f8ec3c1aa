/*
 * Static helpers that each fill a Bundle with fixed string keys such as "address", "name",
 * "message" or "productId". Each helper then passes its Bundle to logEvent under a fixed event
 * name such as "vpn", "purchase", "gateway_issue" or "error". Callers never build bundles
 * themselves; every typed helper ends in the same logEvent call, so logEvent is the single point
 * where events are handled.
 */
package com.ellavo.theonevpn.controller;

import android.content.Context;
import android.os.Bundle;

public class AnalyticsController {

    public static void initialize(Context context) {
    }

    public static void logEvent(String key, Bundle bundle) {
    }

    public static void logVPNEvent(String region, String address, String eventType) {
        Bundle bundle = new Bundle();
        bundle.putString("address", address);
        bundle.putString("name", eventType);

        logEvent("vpn", bundle);
    }

    public static void logPurchase(String productId) {
        Bundle bundle = new Bundle();
        bundle.putString("productId", productId);

        logEvent("purchase", bundle);
    }

    public static void logGatewayEvent(String eventType, String region, String publicAddress) {

        Bundle bundle = new Bundle();
        bundle.putString("address", region);
        bundle.putString("name", publicAddress);

        logEvent("gateway_issue", bundle);
    }

    public static void logGatewayProblem(String eventType, String publicAddress, String region) {
        Bundle bundle = new Bundle();
        bundle.putString("address", publicAddress);
        bundle.putString("message", region);

        logEvent("gateway", bundle);

    }

    public static void logVPNProblem(String address) {
        Bundle bundle = new Bundle();
        bundle.putString("address", address);

        logEvent("vpn_issue", bundle);
    }

    public static void logError(String message) {
        Bundle bundle = new Bundle();
        bundle.putString("message", message);

        logEvent("error", bundle);
    }
}
