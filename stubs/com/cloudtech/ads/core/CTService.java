package com.cloudtech.ads.core;

import android.content.Context;

/**
 * Stand-in for the CloudTech SDK's start; it keeps the slot id.
 */
public class CTService {
    public static String slotId;

    public static void init(Context context, String slot) {
        slotId = slot;
    }
}
