/*
 * Wraps an Appnext interstitial in one process-wide instance. initialize builds it, which starts
 * the SDK and loads the first ad, and shared returns it afterwards. The ad reloads after closing
 * or failing, so presentInterstitial can be called at any time.
 */
package com.ellavo.theonevpn.controller;

import android.content.Context;

import com.appnext.ads.interstitial.Interstitial;
import com.appnext.base.Appnext;
import com.appnext.core.callbacks.OnAdClosed;
import com.appnext.core.callbacks.OnAdError;
import com.ellavo.theonevpn.Config;

public class AdsController {

    /**
     * Null until initialize runs, so shared returns null before then.
     */
    private static AdsController sharedAdsController = null;
    private Interstitial interstitialAd = null;

    public Context context;


    /**
     * Calling again replaces the instance and runs a fresh SDK init and ad load.
     */
    public static void initialize(Context context) {
        sharedAdsController = new AdsController(context);
    }

    public static AdsController shared() {
        return sharedAdsController;
    }


    public AdsController(Context context) {
        this.context = context;
        Appnext.init(this.context);

        createAndLoadInterstitial();
    }

    /**
     * Each call replaces the held interstitial; the callbacks reach it through
     * self.interstitialAd, so they act on whichever ad is current.
     */
    public void createAndLoadInterstitial() {
        final AdsController self = this;

        interstitialAd = new Interstitial(this.context, Config.INTERSTITIAL_ADUNIT_ID);

        // Reload the interstitial after an error or once it has been closed
        interstitialAd.setOnAdErrorCallback(new OnAdError() {
            @Override
            public void adError(String s) {
                self.interstitialAd.loadAd();
            }
        });

        interstitialAd.setOnAdClosedCallback(new OnAdClosed() {
            @Override
            public void onAdClosed() {
                self.interstitialAd.loadAd();
            }
        });

        interstitialAd.loadAd();
    }

    public void presentInterstitial() {
        // Does nothing when no ad is loaded yet; the request is not kept for later.
        if (interstitialAd.isAdLoaded()) {
            interstitialAd.showAd();
        }
    }
}
