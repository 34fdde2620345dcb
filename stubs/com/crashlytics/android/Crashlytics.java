package com.crashlytics.android;

import android.util.Log;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Kit;

/**
 * Stand-in for Crashlytics: no crash-report service can be reached here; its log goes to the
 * debug log.
 */
public class Crashlytics extends Kit {

    public static void log(String message) {
        Log.e("Crashlytics", String.valueOf(message));
    }

    public static class Builder {

        public Builder core(CrashlyticsCore core) {
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics();
        }
    }
}
