package com.duapps.ad.base;

import android.content.Context;

/**
 * Stand-in for the DU ad SDK's entry point, which takes the app's native placements as JSON.
 */
public class a {
    public static String config;

    public static void a(Context context, String json) {
        config = json;
    }
}
