package co.mellevel.lib.stat;

import android.content.Context;

import co.mellevel.lib.utils.AppUtils;

/**
 * The app's library configuration, read from the manifest's meta-data.
 */
public class AppConfig {
    private static AppConfig instance;
    private int appType;

    public static void init(Context context) {
        AppConfig config = new AppConfig();
        config.appType = Integer.parseInt(AppUtils.getMetaData(context, "app_type", "0"));
        instance = config;
    }

    public static AppConfig getInstance() {
        return instance;
    }

    /**
     * The "app_type" meta-data; 0 when it is missing.
     */
    public int getAppType() {
        return appType;
    }
}
