package com.google.android.gms.ads;

import android.content.Context;

import adstub.PlaceholderAd;

/**
 * Stand-in for AdMob's interstitial: a placeholder ad shown on AdActivity.
 */
public class InterstitialAd extends PlaceholderAd {

    public InterstitialAd(Context context, String adUnitId) {
        super(context, adUnitId, "AdMob", 0xFF34A853);
    }

    public void show() {
        show(AdActivity.class);
    }
}
