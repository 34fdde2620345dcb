package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for Fabric's start: no crash-report service can be reached here, so it starts nothing.
 */
public class Fabric {
    public static void with(Context context, Kit... kits) {
    }
}
