package com.duapps.ad;

import android.content.Context;

import adstub.PlaceholderAd;

/**
 * Stand-in for the DU ad SDK's native ad: a load brings a placeholder ad.
 */
public class DuNativeAd extends PlaceholderAd {

    public DuNativeAd(Context context, int pid) {
        super(context, String.valueOf(pid), "DU", 0xFFE53935);
    }
}
