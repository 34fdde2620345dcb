/*
 * Routes every event through logEvent(Context, String, Map), and the shorter overloads build that
 * map. A one-string event becomes {"value": value}, and an event with only a name gets an empty
 * map. Firebase and Flurry are switched on separately by static state set in init and initFlurry.
 * An event logged before either has run reaches only the debug log. The context parameter is not
 * used for sending.
 */
package co.mellevel.lib.stat;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends events to Firebase Analytics once init has run, and to Flurry once initFlurry has run;
 * each event is also written to the debug log.
 */
public class EventTracker {
    private static final String TAG = "EventTracker";
    /**
     * Null until init runs; logEvent checks it before each send.
     */
    private static FirebaseAnalytics analytics;
    private static boolean flurryStarted;

    public static void init(Context context) {
        analytics = FirebaseAnalytics.getInstance(context.getApplicationContext());
    }

    /**
     * An empty key leaves Flurry off.
     */
    public static void initFlurry(Context context, String apiKey) {
        // Returns before building, so flurryStarted stays false and logEvent skips Flurry.
        if (TextUtils.isEmpty(apiKey)) return;
        new FlurryAgent.Builder().build(context.getApplicationContext(), apiKey);
        flurryStarted = true;
    }

    public static void logEvent(Context context, String name) {
        logEvent(context, name, new HashMap<String, String>());
    }

    public static void logEvent(Context context, String name, String value) {
        // Example: logEvent(ctx, "open", "home") sends the params {value=home}.
        logEvent(context, name, "value", value);
    }

    public static void logEvent(Context context, String name, String key, String value) {
        Map<String, String> params = new HashMap<>();
        params.put(key, value);
        logEvent(context, name, params);
    }

    public static void logEvent(Context context, String name, Map<String, String> params) {
        Log.d(TAG, name + " " + params);
        if (analytics != null) {
            // Firebase takes a Bundle, so each pair is copied as a string parameter; Flurry takes
            // the map as it is.
            Bundle bundle = new Bundle();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                bundle.putString(entry.getKey(), entry.getValue());
            }
            analytics.logEvent(name, bundle);
        }
        if (flurryStarted) {
            FlurryAgent.logEvent(name, params);
        }
    }
}
