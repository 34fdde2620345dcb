package co.mellevel.lib.ad.util;

import android.content.Context;

import co.mellevel.lib.stat.EventTracker;
import co.mellevel.lib.stat.config.RemoteConfig;

import java.util.HashMap;
import java.util.Map;

public class AdUtils {

    /**
     * The online config's value; null when it is not set.
     */
    public static String getConfigValue(Context context, String key) {
        return RemoteConfig.getString(key);
    }

    /**
     * Logs prefix + placement with the ad type and the reason.
     */
    public static void logEvent(Context context, String prefix, String placement, String type, String reason) {
        Map<String, String> params = new HashMap<>();
        params.put("type", type);
        params.put("reason", reason);
        EventTracker.logEvent(context, prefix + placement, params);
    }
}
