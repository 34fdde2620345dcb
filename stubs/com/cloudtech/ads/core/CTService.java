package com.cloudtech.ads.core;

import android.content.Context;

/**
 * Stand-in for the CloudTech SDK's start: no ad network serves here, so it does nothing.
 */
public class CTService {

    public static void init(Context context, String slotId) {
    }
}
