package com.cloudtech.ads.core;

import android.content.Context;

import adstub.PlaceholderAd;

/**
 * Stand-in for the CloudTech SDK's native ad: a load brings a placeholder ad.
 */
public class CTNative extends PlaceholderAd {

    public CTNative(Context context, String slotId) {
        super(context, slotId, "CloudTech", 0xFF8E24AA);
    }
}
