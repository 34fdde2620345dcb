/*
 * Stores the app's flags and numbers in one private preferences file, "vpn_master.prefs". A key
 * never written reads as false or 0.
 */
package free.vpn.unblock.proxy.vpn.master.pro.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's own stored settings.
 */
public class PrefUtils {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("vpn_master.prefs", Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(Context context, String key) {
        // A missing key reads as false, so a flag such as agree_privacy starts off.
        return prefs(context).getBoolean(key, false);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        // apply writes to disk in the background; a read right after already sees the new value.
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static long getLong(Context context, String key) {
        return prefs(context).getLong(key, 0);
    }

    public static void putLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }
}
