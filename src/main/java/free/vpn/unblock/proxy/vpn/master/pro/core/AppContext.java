/*
 * Holds the process-wide Application singleton and the app state that ReturnAdController and other
 * screens share: whether the app is in the background, when an activity last paused, and whether
 * ads may show. onCreate does setup only in the main process, where the process name equals the
 * package name. SDK setup waits until the stored privacy agreement flag is true, and initSdks can
 * be called again later once the user agrees. initSdks registers the return-ad callbacks first,
 * then analytics and crash reporting, then the VPN agent and VIP manager. Last, it gives the agent
 * a notification intent that opens MainActivity.
 */
package free.vpn.unblock.proxy.vpn.master.pro.core;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.multidex.MultiDex;
import android.text.TextUtils;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.stat.AppConfig;
import co.mellevel.lib.stat.EventTracker;
import co.mellevel.lib.stat.config.RemoteConfig;
import co.mellevel.lib.vip.manager.VipManager;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.google.firebase.FirebaseApp;

import free.vpn.unblock.proxy.vpn.master.pro.R;
import free.vpn.unblock.proxy.vpn.master.pro.activity.MainActivity;
import co.mellevel.lib.utils.EventLogger;
import free.vpn.unblock.proxy.vpn.master.pro.helper.VpnPrefs;
import free.vpn.unblock.proxy.vpn.master.pro.util.AppUtils;
import free.vpn.unblock.proxy.vpn.master.pro.util.PrefUtils;

import io.fabric.sdk.android.Fabric;

public class AppContext extends Application {
    /**
     * Set only in the main process's onCreate, so getInstance returns null in any other process
     * and before onCreate runs.
     */
    private static AppContext instance;
    private boolean inBackground = true;
    /**
     * Wall-clock millis of the last non-ad pause, written by ReturnAdController; 0 means no pause
     * has been recorded, which suppresses the return ad.
     */
    private long lastPausedMillis = 0;
    /**
     * Set true on every non-ad pause and reset to false on every resume by ReturnAdController.
     */
    private boolean adDisabled = false;       //是否暂停广告展示

    public static AppContext getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        String processName = AppUtils.getProcessName(this, android.os.Process.myPid());
        // Any other process of the app also creates this Application; returning here leaves
        // instance null and starts no SDKs in that process.
        if (!TextUtils.equals(processName, getPackageName())) {
            return;
        }
        instance = this;
        AppConfig.init(this);
        if (PrefUtils.getBoolean(this, "agree_privacy")) {//用户同意隐私政策
            initSdks();
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex has to be installed here, before onCreate, so classes in secondary dex files
        // can load.
        MultiDex.install(this);
    }

    public boolean isInBackground() {
        return inBackground;
    }

    public void setInBackground(boolean inBackground) {
        this.inBackground = inBackground;
    }

    public void setLastPausedMillis(long lastPausedMillis) {
        this.lastPausedMillis = lastPausedMillis;
    }

    public long getLastPausedMillis() {
        return lastPausedMillis;
    }

    public void setAdDisabled(boolean disabled) {
        this.adDisabled = disabled;
    }

    public boolean isAdEnabled() {
        return !adDisabled;
    }

    public void initSdks() {
        // register ignores repeat calls, so a second initSdks call adds no second lifecycle
        // listener.
        ReturnAdController.register(this);
        initAnalytics();
        VpnAgent.init(this);
        VpnAgent.getInstance().prepare();
        EventLogger.init(this);
        // VipManager starts with whatever VIP config VpnPrefs last stored.
        VipManager.init(this, VpnPrefs.getInstance().getVipConfig());
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 and no flags; the agent is given this to open MainActivity in a new task.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        VpnAgent.getInstance().setNotificationIntent(pendingIntent);
        VpnAgent.getInstance().setAppName(getString(R.string.app_name));
    }

    private void initAnalytics() {
        EventTracker.init(this);
        EventTracker.initFlurry(this, co.mellevel.lib.utils.AppUtils.getMetaData(this, "FLURRY_API_KEY", null));
        // Crash reporting is enabled before installCrashHandler, so the custom handler wraps
        // whatever default handler is in place at that point.
        Fabric.with(this, new Crashlytics.Builder().core(new CrashlyticsCore.Builder().disabled(false).build()).build());
        installCrashHandler();
        FirebaseApp.initializeApp(this);
        // Remote config starts from the defaults in the bundled XML resource.
        RemoteConfig.init(this, R.xml.default_online_config);
    }

    private static void installCrashHandler() {
        // Captured once at install time; every crash that is not swallowed is forwarded to it.
        final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Id of the thread running the install (the main thread when reached from onCreate); only
        // crashes on other threads can be swallowed.
        final long installerThreadId = Thread.currentThread().getId();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                // A throwable is swallowed only if it is off the installing thread, its top stack
                // frame mentions com.google.android.gms, and its message contains "Results have
                // already been set". The same error on the installing thread still reaches the
                // default handler.
                if (null != throwable && thread.getId() != installerThreadId &&
                        null != throwable.getStackTrace() && throwable.getStackTrace().length > 0 &&
                        throwable.getStackTrace()[0].toString().contains("com.google.android.gms") &&
                        null != throwable.getMessage() && throwable.getMessage().contains("Results have already been set")) {
                    // swallow the known GMS error raised on a background thread
                } else {
                    // With no previous default handler, the throwable is neither logged nor passed
                    // on.
                    if (null != defaultHandler) {
                        // The message is logged before the default handler runs, since the
                        // platform's default handler ends the process.
                        Crashlytics.log(null != throwable ? throwable.getMessage() : "null");

                        // process this exception
                        defaultHandler.uncaughtException(thread, throwable);
                    }
                }
            }
        });
    }
}
