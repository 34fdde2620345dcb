package com.google.android.gms.ads;

import android.content.Context;

import adstub.PlaceholderAd;

/**
 * Stand-in for AdMob's advanced native ad: a load brings a placeholder app-install ad.
 */
public class NativeAd extends PlaceholderAd {

    public NativeAd(Context context, String adUnitId) {
        super(context, adUnitId, "AdMob", 0xFF34A853);
    }

    public boolean isAppInstall() {
        return true;
    }
}
