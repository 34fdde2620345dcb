package com.facebook.ads;

import android.content.Context;

import adstub.PlaceholderAd;

/**
 * Stand-in for Facebook Audience Network's interstitial: a placeholder ad shown on
 * AudienceNetworkActivity.
 */
public class InterstitialAd extends PlaceholderAd {

    public InterstitialAd(Context context, String placementId) {
        super(context, placementId, "Facebook", 0xFF3B5998);
    }

    public void show() {
        show(AudienceNetworkActivity.class);
    }
}
