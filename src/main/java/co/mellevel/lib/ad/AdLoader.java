/*
 * Starts loading the ads of one named placement and lets callers fetch a ready ad from it
 * afterwards. The static placement map is filled by applyConfig through AdManager.loadPlacements.
 * All AdLoader instances and the static lookups share it, and every lookup returns null until it
 * is filled. A Builder captures the options for one request, and loadAds walks the placement's ads
 * in config order, filtering them, setting their load mode and calling load or reload.
 * lastShowTimes limits two diagnostic events to one per placement every 20 seconds, and loadAds
 * clears both limits.
 */
package co.mellevel.lib.ad;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.full.FullFbAd;
import co.mellevel.lib.ad.nativead.NativeAdvancedAdmobAd;
import co.mellevel.lib.ad.nativead.NativeDuAd;
import co.mellevel.lib.ad.placement.AdPlacement;
import co.mellevel.lib.ad.util.AdUtils;
import co.mellevel.lib.stat.EventTracker;
import co.mellevel.lib.stat.config.RemoteConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdLoader {

    /**
     * Keyed by placement name and replaced as a whole by each applyConfig. Null until the first
     * config load.
     */
    private static HashMap<String, AdPlacement> placements;
    /**
     * The raw name given to the last applyConfig, which may be null. loadAds reuses it when it has
     * to load the config itself.
     */
    private static String configName;

    /**
     * serial selects the reload path, where reload() is called on each eligible ad. parallel
     * decides whether the loop goes on past the first ad it starts or finds busy. Together they
     * pick one of four LoadMode values.
     */
    private boolean serial;
    private boolean parallel;
    private boolean reload;
    private boolean forceReload;
    /**
     * Entries are compared with getAdType(), not with the ad id. A non-empty include list makes
     * loadAds ignore excludeIds.
     */
    private List<String> includeIds;
    private List<String> excludeIds;
    private String placement;
    private String adGroup;

    private Context context;

    /**
     * Keys are placement + "_no_ad_show" or placement + "_ad_show", and values are epoch millis.
     * Every access synchronizes on the map itself, because the map is static and is reached from
     * static methods.
     */
    private static final Map<String, Long> lastShowTimes = new HashMap<>();

    private AdLoader(Builder builder) {
        this.context = builder.context;
        this.placement = builder.placement;
        this.serial = builder.serial;
        this.includeIds = builder.includeIds;
        this.excludeIds = builder.excludeIds;
        this.parallel = builder.parallel;
        this.reload = builder.reload;
        this.adGroup = builder.adGroup;
        this.forceReload = builder.forceReload;
    }

    public void loadAds() {
        // Only an Activity context can load the config here, because applyConfig throws for any
        // other non-null context. Otherwise nothing is loaded.
        if (placements == null) {
            if (context != null && context instanceof Activity) {
                loadConfig(context, configName);
            } else {
                return;
            }
        }

        AdPlacement adPlacement = placements.get(placement);
        // A missing or disabled placement returns before the show-log limits are cleared at the
        // end.
        if (adPlacement == null) return;
        if (!adPlacement.isEnabled()) return;

        for (BaseAd ad : adPlacement.getAds()) {
            ad.setPlacement(placement);
            if (includeIds != null && !includeIds.isEmpty()) {
                boolean include = false;
                for (String id : includeIds) {
                    if (TextUtils.equals(ad.getAdType(), id)) {
                        include = true;
                        break;
                    }
                }
                if (!include) continue;
            } else if (excludeIds != null && !excludeIds.isEmpty()) {
                boolean exclude = false;
                for (String id : excludeIds) {
                    if (TextUtils.equals(ad.getAdType(), id)) {
                        exclude = true;
                        break;
                    }
                }
                if (exclude) continue;
            }


            // Mode mapping: serial with parallel gives PARALLEL_RELOAD, serial alone gives
            // SERIAL_RELOAD, parallel alone gives PARALLEL_LOAD, and neither gives SERIAL_LOAD.
            // The Builder defaults (serial false, parallel true) give PARALLEL_LOAD.
            if (serial) {
                if (parallel) {
                    ad.setLoadMode(BaseAd.LoadMode.PARALLEL_RELOAD);
                } else {
                    ad.setLoadMode(BaseAd.LoadMode.SERIAL_RELOAD);
                }
            } else {
                if (parallel) {
                    ad.setLoadMode(BaseAd.LoadMode.PARALLEL_LOAD);
                } else {
                    ad.setLoadMode(BaseAd.LoadMode.SERIAL_LOAD);
                }
            }

            if (serial) {
                //这个位置跳过is_loaded状态
                if (ad.shouldSkipLoad()) continue;
                // The serial path reloads whether or not the ad is ready or already loading.
                // Without parallel it stops after the first ad that is not skipped.
                ad.setAdGroup(adGroup);
                ad.setReload(reload);
                ad.reload();
                if (!parallel) break;
            } else {
                if (ad.shouldSkipLoad()) continue;
                // An ad that is already ready or loading counts as this request's ad. It is
                // reloaded only when forceReload and reload are both set, it is not showing, and
                // canReload agrees. Example with parallel false and ads A (ready), B and C: A is
                // kept, and B and C are never touched.
                if (ad.isReady() || ad.isLoading()) {
                    if (forceReload && reload) {
                        if (!ad.isShowing() && ad.canReload()) {
                            ad.setAdGroup(adGroup);
                            ad.setReload(reload);
                            ad.reload();
                        }
                    }
                    if (!parallel) break;
                } else {
                    // The group and reload flag are set before load() so the request carries them.
                    ad.setAdGroup(adGroup);
                    ad.setReload(reload);
                    ad.load();
                    if (!parallel) break;
                }
            }
        }

        // Clearing both keys lets the next miss or show expectation after a load request be logged
        // at once instead of waiting out the 20-second window.
        synchronized (lastShowTimes) {
            lastShowTimes.remove(placement + "_no_ad_show");
            lastShowTimes.remove(placement + "_ad_show");
        }
    }

    /**
     * The string form of the last JSON that AdManager.loadPlacements parsed. applyConfig compares
     * against it to skip rebuilds.
     */
    static String lastConfigJson;

    /**
     * Unlike applyConfig with skipIfNotChanged set, this call always rebuilds the map.
     */
    public static synchronized void loadConfig(final Context context, String name) {
        applyConfig(context, name, false);
    }

    /**
     * Synchronized on AdLoader.class together with loadConfig. A null context returns quietly, but
     * any other non-Activity context throws.
     */
    public static synchronized void applyConfig(final Context context, String name, boolean skipIfNotChanged) {
        if (context == null) return;

        if (!(context instanceof Activity)) {
            throw new IllegalStateException("context must be an instance of Activity");
        }

        // The file name is resolved in this order: the explicit name, then the "key_ad_config"
        // config value, then "ad_config". ".json" is appended later.
        String configFileName = "ad_config";
        if (!TextUtils.isEmpty(name)) {
            configFileName = name;
        } else {
            String defaultName = AdUtils.getConfigValue(context, "key_ad_config");
            if (!TextUtils.isEmpty(defaultName)) {
                configFileName = defaultName;
            }
        }

        // Skips only when a non-empty map already exists and the fetched JSON text equals the last
        // parsed text exactly. If the fetch returns null, the map is rebuilt.
        if (skipIfNotChanged && placements != null && !placements.isEmpty()
                && !TextUtils.isEmpty(lastConfigJson)) {
            JSONObject obj = RemoteConfig.getJsonConfig(configFileName + ".json");
            if (obj != null && TextUtils.equals(lastConfigJson, obj.toString())) {
                return;
            }
        }

        // The ad objects come from AdManager.adCache, so an id present in both the old and the new
        // config keeps the same object. configName keeps the unresolved name.
        placements = AdManager.getInstance(context).loadPlacements(context, configFileName);
        configName = name;

        final JSONObject config = new JSONObject();
        JSONArray duConfig = new JSONArray();
        for (AdPlacement ap : placements.values()) {
            for (BaseAd ad : ap.getAds()) {
                // An ad object shared by two placements ends up with the name of whichever
                // placement HashMap iteration reaches last.
                ad.setPlacement(ap.getName());
                if (ad instanceof NativeDuAd) {
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("pid", ad.getAdId());
                        jsonObject.put("fbids", ((NativeDuAd) ad).getFbIds());
                        duConfig.put(jsonObject);
                    } catch (Exception e) {
                        EventTracker.logEvent(context, "sdk100_du_json_exception");
                    }
                }
            }
        }

        // The payload shape is {"native":[{"pid":..,"fbids":[..]}]}. On the main thread the call
        // runs at once. From any other thread it is posted with runOnUiThread, so it runs after
        // applyConfig returns, and the Activity cast is valid because it was checked above.
        if (duConfig.length() > 0) {
            try {
                config.put("native", duConfig);
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    com.duapps.ad.base.a.a(context.getApplicationContext(), config.toString());
                } else {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            com.duapps.ad.base.a.a(context.getApplicationContext(), config.toString());
                        }
                    });
                }
            } catch (JSONException e) {
                EventTracker.logEvent(context, "sdk100_du_json_exception");
            }
        }
    }


    /**
     * 当没有可用广告时避免同一个placement重复打印
     * 打印规则为至少间隔20秒再打印一次
     */
    private static void logNoAdShow(Context context, String placement, ArrayList<BaseAd> ads) {
        // Each ad's reason is chosen in this order: "loading", then "cache_expired", then "error".
        // The limit is a strict greater-than. Example: logged at t=0, skipped at t=15 s and at
        // exactly t=20 s, logged again at t=21 s.
        synchronized (lastShowTimes) {
            Long lastTime = lastShowTimes.get(placement + "_no_ad_show");
            if (lastTime == null ||
                    (System.currentTimeMillis() - lastTime) > 20000L) {
                for (BaseAd ad : ads) {
                    ad.setPlacement(placement);
                    if (ad.isLoading()) {
                        AdUtils.logEvent(context, "sdk100_no_ad_show_", placement, ad.getAdType(), "loading");
                    } else if (ad.isCacheExpired()) {
                        AdUtils.logEvent(context, "sdk100_no_ad_show_", placement, ad.getAdType(), "cache_expired");
                    } else {
                        AdUtils.logEvent(context, "sdk100_no_ad_show_", placement, ad.getAdType(), "error");
                    }
                }
                lastShowTimes.put(placement + "_no_ad_show", System.currentTimeMillis());
            }
        }
    }


    /**
     * The placement name is appended to the event name, so each placement gets its own event.
     */
    private static void logShowExpected(Context context, String placement) {
        synchronized (lastShowTimes) {
            Long lastTime = lastShowTimes.get(placement + "_ad_show");
            if (lastTime == null ||
                    (System.currentTimeMillis() - lastTime) > 20000L) {
                EventTracker.logEvent(context, "sdk100_show_expected_" + placement);
                lastShowTimes.put(placement + "_ad_show", System.currentTimeMillis());
            }
        }
    }

    /**
     * Get ad as desired
     *
     * @param placement     placement key in the config file
     * @param logShow       flag to take a log for the show action
     * @param autoPollCache true to log why no ad is ready when none is found
     * @return ready ad for the given placement key, null if there is none
     */
    public static BaseAd pollAd(Context context, String placement, boolean logShow, boolean autoPollCache) {
        // Returns the first ready ad in config order, so earlier config entries take priority.
        // With logShow set, the expectation is recorded even when no ad is returned.
        if (placements == null || !placements.containsKey(placement)) {
            return null;
        }
        if (logShow) logShowExpected(context, placement);
        ArrayList<BaseAd> ads = placements.get(placement).getAds();
        for (BaseAd ad : ads) {
            ad.setPlacement(placement);
            if (ad.isReady()) return ad;
        }

        if (autoPollCache) {
            logNoAdShow(context, placement, ads);
        }

        return null;
    }

    /**
     * Get ad which is loaded and not expired
     *
     * @param placement     placement of the ad
     * @param autoPollCache true to log why no ad is ready when none is found
     */
    public static BaseAd getReadyAd(Context context, String placement, boolean autoPollCache) {
        // Always logs the show expectation. Only the no-ad diagnostics are optional.
        return pollAd(context, placement, true, autoPollCache);
    }

    /**
     * Retrieve the ready ad simply
     *
     * @param placement placement of the ad
     * @return ad of the placement
     */
    public static BaseAd getAd(Context context, String placement) {
        // Logs both the show expectation and the reasons when nothing is ready.
        return getReadyAd(context, placement, true);
    }

    /**
     * Find ready ad by the ad type
     *
     * @param placement placement key in the config file
     * @param id        ad type the ad must have
     */
    public static BaseAd findReadyAd(String placement, String id) {
        // Returns the first ad whose type equals id and that is ready. A ready ad of another type
        // is not returned.
        if (placements == null || !placements.containsKey(placement)) {
            return null;
        }

        for (BaseAd ad : placements.get(placement).getAds()) {
            ad.setPlacement(placement);
            if (TextUtils.equals(id, ad.getAdType())) {
                if (ad.isReady()) return ad;
            }
        }
        return null;
    }

    /**
     * Get ad list for the placement
     *
     * @param placement ad config key
     */
    public static List<BaseAd> getAdList(String placement) {
        // Returns null, not an empty list, when no config is loaded or the placement is unknown.
        // Otherwise it returns getAds() after setting each ad's placement.
        if (placements == null || !placements.containsKey(placement)) {
            return null;
        }
        ArrayList<BaseAd> ads = placements.get(placement).getAds();
        for (BaseAd ad : ads) {
            ad.setPlacement(placement);
        }
        return ads;
    }

    /**
     * AdManager calls this for an ad that loses the ratio split. Only these two types are reset,
     * and any other type is left as it is.
     */
    static void reloadAd(BaseAd ad) {
        if (ad instanceof NativeAdvancedAdmobAd) {
            ((NativeAdvancedAdmobAd) ad).reset(true);
        } else if (ad instanceof FullFbAd){
            ((FullFbAd) ad).reset();
        }
    }

    /**
     * Defaults are parallel true and serial, reload and forceReload false. Only placement, serial
     * and the include ids can be set here.
     */
    public static class Builder {

        private String placement;
        private boolean serial = false;
        private boolean parallel = true;
        private List<String> includeIds;
        private List<String> excludeIds;
        private boolean reload = false;
        private String adGroup;
        private boolean forceReload = false;
        private Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setPlacement(String placement) {
            this.placement = placement;
            return this;
        }

        public Builder setSerial(boolean serial) {
            this.serial = serial;
            return this;
        }

        /**
         * An empty argument list leaves the earlier filters unchanged. A non-empty one replaces
         * the include list and clears the exclude list.
         */
        public Builder setIncludeIds(String... ids) {
            if (ids.length > 0) {
                this.excludeIds = null;
                this.includeIds = new ArrayList<>();
                Collections.addAll(this.includeIds, ids);
            }
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }

    }

}
