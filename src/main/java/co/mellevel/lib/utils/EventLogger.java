package co.mellevel.lib.utils;

import android.content.Context;

import co.mellevel.lib.stat.EventTracker;

import java.util.HashMap;
import java.util.Map;

/**
 * Event log shared by the library and the app; events go to EventTracker.
 */
public class EventLogger {
    private static Context appContext;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static void logEvent(Context context, String name) {
        EventTracker.logEvent(context != null ? context : appContext, name);
    }

    /**
     * Logs one key and value, with the given number as "value".
     */
    public static void logEvent(Context context, String name, String key, String value, long number) {
        Map<String, String> params = new HashMap<>();
        params.put(key, value);
        params.put("value", String.valueOf(number));
        EventTracker.logEvent(context != null ? context : appContext, name, params);
    }
}
