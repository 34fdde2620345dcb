package co.mellevel.lib.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The library's stored settings and state: notification switch, app version of the cached server
 * list, festival name of the last server list.
 */
public class StatusManager {
    private static StatusManager instance;
    private final SharedPreferences prefs;

    private StatusManager(Context context) {
        prefs = context.getSharedPreferences("vpn_status.prefs", Context.MODE_PRIVATE);
    }

    public static void init(Context context) {
        instance = new StatusManager(context.getApplicationContext());
    }

    public static StatusManager getInstance() {
        return instance;
    }

    public boolean isNotificationEnabled(boolean defValue) {
        return prefs.getBoolean("notification_enabled", defValue);
    }

    public void setNotificationEnabled(boolean enabled) {
        prefs.edit().putBoolean("notification_enabled", enabled).apply();
    }

    /**
     * Records the app version that fetched the cached server list.
     */
    public void updateVersion(int versionCode) {
        prefs.edit().putInt("version_code", versionCode).apply();
    }

    public int getVersion() {
        return prefs.getInt("version_code", 0);
    }

    public String getFestivalName() {
        return prefs.getString("festival_name", null);
    }

    public void setFestivalName(String name) {
        prefs.edit().putString("festival_name", name).apply();
    }
}
