/*
 * Small helpers for the app: finding a process name by pid, passing event logs and version lookups
 * to the library, formatting stat names, converting dp through DensityUtils, and two server and
 * network checks.
 */
package free.vpn.unblock.proxy.vpn.master.pro.util;

import android.app.ActivityManager;
import android.content.Context;
import android.support.annotation.StringRes;

import co.mellevel.lib.VpnServer;
import co.mellevel.lib.stat.EventTracker;
import co.mellevel.lib.vip.util.DensityUtils;

import free.vpn.unblock.proxy.vpn.master.pro.helper.ConnectionChecker;

import java.util.HashMap;
import java.util.Map;

public class AppUtils {

    public static String getProcessName(Context context, int pid) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Returns the first process with a matching pid.
        for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
            if (info.pid == pid) return info.processName;
        }
        // No running process has this pid.
        return null;
    }

    public static String getVersionName(Context context) {
        // Delegates to the library's class of the same simple name, hence the full package.
        return co.mellevel.lib.utils.AppUtils.getVersionName(context);
    }

    public static void logEvent(Context context, String name) {
        // Logs the event with an empty parameter map.
        logEvent(context, name, new HashMap<String, String>());
    }

    public static void logEvent(Context context, String name, Map<String, String> params) {
        EventTracker.logEvent(context, name, params);
    }

    /**
     * The stat name: the string resource with its argument.
     */
    public static String formatStatName(Context context, @StringRes int format, String arg) {
        // The format string takes arg as its single argument.
        return context.getString(format, arg);
    }

    public static int dpToPx(Context context, float dp) {
        return DensityUtils.dpToPx(context, dp);
    }

    /**
     * The API server marks the servers in the user's country.
     */
    public static boolean isPreferred(VpnServer server) {
        return server.preferred;
    }

    /**
     * Without a network the server list can't be fetched.
     */
    public static boolean isRefreshBlocked(Context context) {
        return !ConnectionChecker.isAvailable(context);
    }
}
