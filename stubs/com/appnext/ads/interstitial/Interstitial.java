// Stand-in for the Appnext ad SDK's interstitial, which no reachable registry serves: it fetches and
// shows no real ad, only logs what it is asked, and is closed as soon as it is shown.
package com.appnext.ads.interstitial;

import android.content.Context;
import android.util.Log;

import com.appnext.core.callbacks.OnAdClosed;
import com.appnext.core.callbacks.OnAdError;

public class Interstitial {
    private final String placementId;
    private boolean loaded;
    private OnAdClosed onAdClosed;

    public Interstitial(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setOnAdErrorCallback(OnAdError onAdError) {
    }

    public void setOnAdClosedCallback(OnAdClosed onAdClosed) {
        this.onAdClosed = onAdClosed;
    }

    public void loadAd() {
        Log.i("Appnext", "interstitial loaded, placement " + placementId);
        loaded = true;
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public void showAd() {
        Log.i("Appnext", "interstitial shown, placement " + placementId);
        loaded = false;
        if (onAdClosed != null) {
            onAdClosed.onAdClosed();
        }
    }
}
