package com.facebook.ads;

import android.content.Context;

import adstub.PlaceholderAd;

/**
 * Stand-in for Facebook Audience Network's native ad: no ad network serves here, so a load brings
 * a placeholder ad (see PlaceholderAd).
 */
public class NativeAd extends PlaceholderAd {

    public NativeAd(Context context, String placementId) {
        super(context, placementId, "Facebook", 0xFF3B5998);
    }
}
