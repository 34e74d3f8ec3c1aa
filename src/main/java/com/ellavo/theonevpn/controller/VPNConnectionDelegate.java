/*
 * Callbacks through which the VPN controller reports status changes, errors, permission intents
 * and timeouts to its listeners.
 */
package com.ellavo.theonevpn.controller;

import android.content.Intent;

public interface VPNConnectionDelegate {

    void onVPNStatus(VPNConnectStatusEnum connectStatus);

    void onVPNError(String error);

    void startServiceIntent(Intent vpnAuth);

    void onServiceIntentStarted();

    void onRetryDialog();

    void onPremiumExpired();

}
