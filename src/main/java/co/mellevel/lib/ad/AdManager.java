/*
 * Initializes third-party ad SDKs and Firebase Analytics user properties, records the first launch
 * time, and turns a remote JSON config into the placement map that AdLoader uses. In
 * loadPlacements, "ad_placement" maps each placement to its enable, auto_reload and config-key
 * list, and "id_config" maps each key to a type, ids and mix and ratio settings. For each entry it
 * picks one ad id from a per-process random bucket and whether the user is fresh, then builds or
 * reuses the ad object through a static cache keyed by that id. initSdk must run first, or
 * loadPlacements returns an empty map.
 */
package co.mellevel.lib.ad;

import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;
import android.text.format.DateUtils;

import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.full.FullAdmobAd;
import co.mellevel.lib.ad.full.FullFbAd;
import co.mellevel.lib.ad.full.FullHomeAd;
import co.mellevel.lib.ad.nativead.NativeAdvancedAdmobAd;
import co.mellevel.lib.ad.nativead.NativeCtAd;
import co.mellevel.lib.ad.nativead.NativeDuAd;
import co.mellevel.lib.ad.nativead.NativeFbAd;
import co.mellevel.lib.ad.nativead.NativeHomeAd;
import co.mellevel.lib.ad.placement.AdPlacement;
import co.mellevel.lib.ad.util.AdUtils;
import co.mellevel.lib.stat.EventTracker;
import co.mellevel.lib.stat.config.RemoteConfig;
import co.mellevel.lib.utils.AppUtils;

import com.cloudtech.ads.core.CTService;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mobvista.msdk.MobVistaConstans;
import com.mobvista.msdk.MobVistaSDK;
import com.mobvista.msdk.out.MobVistaSDKFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdManager {

    /**
     * The last fetched config. getPlacementNames reads it, so loadPlacements assigns it before
     * calling that method.
     */
    private static JSONObject remoteConfig;
    private static AdManager instance;

    /**
     * Keyed by the chosen ad id, not by placement. Placements and config rebuilds that pick the
     * same id therefore share one ad object.
     */
    static HashMap<String, BaseAd> adCache = new HashMap<>();

    private static String prefsName = "app.prefs";
    private static String firstLaunchKey = "first_launch_time";
    /**
     * Rewritten by each loadPlacements from the stored first launch time.
     */
    public static String userType = "newUser";

    /**
     * Set only at the end of initSdk. loadPlacements refuses to build anything before then.
     */
    private static volatile boolean initialized = false;
    public static boolean adEnabled = false;

    /**
     * A value from 0 to 99, fixed once per process. It drives both the mix-id choice and the ratio
     * split, so a process stays in the same variant until it restarts.
     */
    private static int randomBucket = new Random(System.currentTimeMillis()).nextInt(100);

    /**
     * Lazily runs init with the default prefs name and key when no instance exists yet.
     */
    static AdManager getInstance(Context context) {
        if (instance == null) init(context);
        return instance;
    }

    public static void init(final Context context) {
        initSdk(context, null, null);
    }

    /**
     * A null or empty prefs or firstLaunch keeps the earlier value. The instance is created once,
     * but each call runs the SDK and analytics setup again.
     */
    public static void initSdk(final Context context, String prefs, String firstLaunch) {
        if (!TextUtils.isEmpty(prefs)) {
            prefsName = prefs;
        }
        if (!TextUtils.isEmpty(firstLaunch)) {
            firstLaunchKey = firstLaunch;
        }

        if (instance == null) {
            instance = new AdManager();
        }

        final Context appContext = context.getApplicationContext();
        final String mobVistaAppId = AdUtils.getConfigValue(appContext, "mob_vista_app_id");
        final String mobVistaApiKey = AdUtils.getConfigValue(appContext, "mob_vista_api_key");
        if (!TextUtils.isEmpty(mobVistaAppId) && !TextUtils.isEmpty(mobVistaApiKey)) {
            // SDK init runs on its own thread, which prepares a Looper before init and then blocks
            // in Looper.loop(), so the thread stays alive to serve messages posted to that looper.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    MobVistaConstans.INIT_UA_IN = false;
                    MobVistaSDK sdk = MobVistaSDKFactory.getMobVistaSDK();
                    sdk.setUserPrivateInfoType(appContext, "authority_all_info", 1);
                    sdk.setUserPrivateInfoType(appContext, "authority_gps", 0);

                    Map<String, String> map = sdk.getMVConfigurationMap(mobVistaAppId, mobVistaApiKey);
                    Looper.prepare();
                    sdk.init(map, appContext);
                    Looper.loop();
                }
            }).start();
        }

        String slotId = AdUtils.getConfigValue(appContext, "ct_native_slot_id");
        // This SDK is started only when a slot id is configured.
        if (!TextUtils.isEmpty(slotId)) {
            CTService.init(appContext, slotId);
        }

        long startTime = appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
                .getLong(firstLaunchKey, 0);
        // A value of 0 means no launch has been recorded, so the current time is stored once and
        // later calls keep it.
        if (startTime == 0) {
            startTime = System.currentTimeMillis();
            appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
                    .edit()
                    .putLong(firstLaunchKey, startTime)
                    .apply();
        }
        // A user is fresh for 4 days after the first launch.
        boolean freshUser = System.currentTimeMillis() - startTime < 4 * DateUtils.DAY_IN_MILLIS;
        if (freshUser) {
            FirebaseAnalytics.getInstance(appContext)
                    .setUserProperty("ad_user", "fresh");
        } else {
            FirebaseAnalytics.getInstance(appContext)
                    .setUserProperty("ad_user", "old");
        }
        FirebaseAnalytics.getInstance(appContext)
                .setUserProperty("version_code", String.valueOf(AppUtils.getVersionCode(appContext)));
        FirebaseAnalytics.getInstance(appContext)
                .setUserProperty("os_sdk_int", String.valueOf(Build.VERSION.SDK_INT));

        // Set after all the setup calls above have been made. The thread started above may still
        // be running.
        initialized = true;
    }

    private ArrayList<String> getPlacementNames() {
        // Names come from the keys of "ad_placement" in JSONObject iteration order.
        return keysToList(remoteConfig.optJSONObject("ad_placement"));
    }

    HashMap<String, AdPlacement> loadPlacements(Context context, String configName) {
        // Freshness is worked out again from the stored start time, so a user can turn from fresh
        // to old between config rebuilds.
        if (!initialized) return new HashMap<>();

        long startTime = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getLong(firstLaunchKey, 0);
        boolean freshUser = System.currentTimeMillis() - startTime < 4 * DateUtils.DAY_IN_MILLIS;
        userType = freshUser ? "newUser" : "oldUser";

        HashMap<String, AdPlacement> placements = new HashMap<>();
        remoteConfig = RemoteConfig.getJsonConfig(configName + ".json");
        // A missing file logs an event and returns an empty map, leaving AdLoader.lastConfigJson
        // as it was.
        if (remoteConfig == null) {
            EventTracker.logEvent(context, "sdk101_remote_config_json_empty");
            return placements;
        } else {
            AdLoader.lastConfigJson = remoteConfig.toString();
        }
        JSONObject placementJson = remoteConfig.optJSONObject("ad_placement");
        JSONObject configJson = remoteConfig.optJSONObject("id_config");
        // If either section is missing, the result is an empty map.
        if (placementJson == null || configJson == null) {
            return placements;
        }

        for (String placementName : getPlacementNames()) {
            JSONObject data = placementJson.optJSONObject(placementName);
            if (data == null) {
                continue;
            }
            ArrayList<BaseAd> adConfigs = new ArrayList<>();
            AdPlacement placement = new AdPlacement();
            placement.setName(placementName);
            // enable defaults to true when absent.
            placement.setEnabled(data.optBoolean("enable", true));
            try {
                JSONArray configs = data.optJSONArray("config");
                boolean autoReload = data.optBoolean("auto_reload", false);
                // A placement whose config list is missing or empty is never put in the map,
                // because the else branch skips the put below.
                if (configs != null && configs.length() != 0) {
                    int hitRatio = 0;
                    for (int k = 0; k < configs.length(); k++) {
                        // Each entry of the list is a key into "id_config", and unknown keys are
                        // skipped.
                        JSONObject config = configJson.optJSONObject(configs.getString(k));
                        if (config == null) {
                            continue;
                        }
                        String adType = config.optString("type");
                        String adId = config.optString("id");
                        String freshId = config.optString("fresh_id");
                        String mixId = config.optString("mix_id");
                        String mixFreshId = config.optString("mix_fresh_id");
                        // mix_ratio defaults to 0, which never selects the mix id. cached_mins
                        // defaults to -1.
                        int mixRatio = config.optInt("mix_ratio", 0);
                        int cacheMinutes = config.optInt("cached_mins", -1);

                        String tempId;
                        String freshTempId;
                        // Example: with mix_ratio 30, bucket 12 takes mix_id and bucket 45 takes
                        // id. A fresh user then switches to the fresh variant when it is
                        // non-empty. In the mix group that variant falls back to mix_id, so fresh
                        // users there still get a mix id.
                        if (randomBucket < mixRatio && !TextUtils.isEmpty(mixId)) {
                            tempId = mixId;
                            freshTempId = TextUtils.isEmpty(mixFreshId) ? mixId : mixFreshId;
                        } else {
                            tempId = adId;
                            freshTempId = freshId;
                        }

                        if (freshUser && !TextUtils.isEmpty(freshTempId)) {
                            tempId = freshTempId;
                        }

                        // Entries whose placement_ratio is not 100 share one cumulative split.
                        // With ratios 40 and 60, buckets 0..39 take the first entry. With bucket 55
                        // the first sum 40 is not above 55 and is skipped; the second sum 100 wins.
                        // hitRatio -1 then skips any later split entries. Entries with ratio 100
                        // are always kept.
                        if (config.optInt("placement_ratio", 100) != 100) {
                            if (hitRatio == -1) continue;

                            hitRatio += config.optInt("placement_ratio", 100);
                            if (randomBucket >= hitRatio) {
                                // An entry that loses the split is removed from adCache. reloadAd
                                // resets it when it is one of the two types it handles, so a later
                                // pick of that id builds a new object.
                                BaseAd ad = adCache.remove(tempId);
                                if (ad != null) {
                                    AdLoader.reloadAd(ad);
                                }
                                continue;
                            }
                            hitRatio = -1;
                        }

                        BaseAd baseAd = null;
                        // An unknown type leaves baseAd null, and the entry is dropped. A cached
                        // object keeps the constructor arguments it was first built with, so a
                        // later change to auto_reload or need_retry_for_error for the same id has
                        // no effect.
                        switch (adType) {
                            case "native_advanced_admob":
                                baseAd = getCachedAd(tempId);
                                if (baseAd == null) {
                                    baseAd = new NativeAdvancedAdmobAd(context, tempId);
                                    adCache.put(tempId, baseAd);
                                }
                                break;
                            case "native_fb":
                                baseAd = getCachedAd(tempId);
                                if (baseAd == null) {
                                    boolean reload_for_error = config.optBoolean("need_retry_for_error", true);
                                    baseAd = new NativeFbAd(context, tempId, reload_for_error);
                                    adCache.put(tempId, baseAd);
                                }
                                break;
                            case "native_du":
                                baseAd = getCachedAd(tempId);
                                if (baseAd == null) {
                                    // The id must parse as an integer. A NumberFormatException is
                                    // caught below and stops the rest of this placement's entries,
                                    // but the placement is still added with the ads collected so
                                    // far.
                                    baseAd = new NativeDuAd(context, Integer.valueOf(tempId));
                                    ((NativeDuAd) baseAd).setFbIds(config.optJSONArray("fbids"));
                                    adCache.put(tempId, baseAd);
                                }
                                break;
                            case "full_admob":
                                baseAd = getCachedAd(tempId);
                                if (baseAd == null) {
                                    baseAd = new FullAdmobAd(context, tempId, autoReload);
                                    adCache.put(tempId, baseAd);
                                }
                                break;
                            case "full_fb":
                                baseAd = getCachedAd(tempId);
                                if (baseAd == null) {
                                    baseAd = new FullFbAd(context, tempId, autoReload);
                                    adCache.put(tempId, baseAd);
                                }
                                break;
                            case "native_home":
                                baseAd = getCachedAd(tempId);
                                if (baseAd == null) {
                                    baseAd = new NativeHomeAd(context, tempId);
                                    adCache.put(tempId, baseAd);
                                }
                                break;
                            case "full_home":
                                baseAd = getCachedAd(tempId);
                                if (baseAd == null) {
                                    baseAd = new FullHomeAd(context, tempId);
                                    adCache.put(tempId, baseAd);
                                }
                                break;
                            case "native_ct":
                                baseAd = getCachedAd(tempId);
                                if (baseAd == null) {
                                    baseAd = new NativeCtAd(context, tempId);
                                    adCache.put(tempId, baseAd);
                                }
                                break;
                        }
                        if (baseAd != null) {
                            // These values are applied to cached objects on every rebuild, so
                            // cached_mins and the placement name follow the latest config.
                            baseAd.setCacheMinutes(cacheMinutes);
                            baseAd.setPlacement(placementName);
                            adConfigs.add(baseAd);
                        }
                    }
                } else {
                    continue;
                }
            } catch (Exception e) {
                // After an exception the placement keeps the partial list built before it.
                EventTracker.logEvent(context, "sdk100_ad_config_json_exception");
            }
            placement.setAds(adConfigs);
            placements.put(placementName, placement);
        }
        return placements;
    }

    private BaseAd getCachedAd(String adId) {
        return adCache.get(adId);
    }

    private ArrayList<String> keysToList(JSONObject json) {
        // Returns an empty list for null, and casts each key to String.
        ArrayList<String> list = new ArrayList<>();
        if (json == null) {
            return list;
        }
        Iterator iterator = json.keys();
        while (iterator.hasNext()) {
            list.add((String) iterator.next());
        }
        return list;
    }
}
