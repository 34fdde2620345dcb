package co.mellevel.lib.ad.base;

import android.content.Context;
import android.os.SystemClock;

import co.mellevel.lib.ad.AdLoader;

import java.util.List;

/**
 * One ad id of one network. It is ready when loaded and within its cache minutes (-1: no limit).
 * The network answers a request through onAdLoaded or onAdFailed, and reports clicks and closes.
 */
public abstract class BaseAd {

    /**
     * How AdLoader asked for the ad. In the serial modes a failed load hands on to the next ad of
     * the placement, which loads (or reloads) in the same mode.
     */
    public enum LoadMode {
        SERIAL_LOAD, PARALLEL_LOAD, SERIAL_RELOAD, PARALLEL_RELOAD
    }

    protected final Context context;
    protected final String adId;
    public AdListener listener;
    /**
     * Load again once the shown ad is closed; set by the config's "auto_reload" for full ads.
     */
    protected boolean autoReload;
    private String placement;
    private String adGroup;
    private int cacheMinutes = -1;
    private LoadMode loadMode = LoadMode.PARALLEL_LOAD;
    private boolean reload;
    private boolean loading;
    private boolean loaded;
    private boolean showing;
    private long loadedTime;

    public BaseAd(Context context, String adId) {
        this.context = context.getApplicationContext();
        this.adId = adId;
    }

    /**
     * The config's type name, such as "native_fb".
     */
    public abstract String getAdType();

    /**
     * Asks the network for an ad.
     */
    protected abstract void requestAd();

    public String getAdId() {
        return adId;
    }

    public void setPlacement(String placement) {
        this.placement = placement;
    }

    public String getPlacement() {
        return placement;
    }

    public void setCacheMinutes(int cacheMinutes) {
        this.cacheMinutes = cacheMinutes;
    }

    public void setLoadMode(LoadMode loadMode) {
        this.loadMode = loadMode;
    }

    /**
     * Load again once the shown ad is closed.
     */
    public void setReload(boolean reload) {
        this.reload = reload;
    }

    public void setAdGroup(String adGroup) {
        this.adGroup = adGroup;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isShowing() {
        return showing;
    }

    public void setShowing(boolean showing) {
        this.showing = showing;
    }

    public boolean isCacheExpired() {
        return loaded && cacheMinutes >= 0 && SystemClock.elapsedRealtime() - loadedTime > cacheMinutes * 60000L;
    }

    public boolean isReady() {
        return loaded && !isCacheExpired();
    }

    /**
     * An ad on screen is not loaded over.
     */
    public boolean shouldSkipLoad() {
        return showing;
    }

    /**
     * A request under way is not started again.
     */
    public boolean canReload() {
        return !loading;
    }

    /**
     * Requests an ad unless one is on its way or ready.
     */
    public void load() {
        if (loading || isReady() || shouldSkipLoad()) return;
        loading = true;
        requestAd();
    }

    /**
     * Drops the loaded ad and requests a new one.
     */
    public void reload() {
        loaded = false;
        loading = false;
        load();
    }

    /**
     * Shows a full-screen ad; native ads are shown by the app's views.
     */
    public void show() {
    }

    /**
     * The shown ad is used up.
     */
    public void close() {
        showing = false;
        loaded = false;
    }

    public void destroy() {
        loading = false;
        loaded = false;
        showing = false;
    }

    public void onAdLoaded() {
        loading = false;
        loaded = true;
        loadedTime = SystemClock.elapsedRealtime();
    }

    public void onAdFailed() {
        loading = false;
        if (loadMode != LoadMode.SERIAL_LOAD && loadMode != LoadMode.SERIAL_RELOAD) return;
        List<BaseAd> ads = AdLoader.getAdList(placement);
        int index = ads == null ? -1 : ads.indexOf(this);
        if (index >= 0 && index + 1 < ads.size()) {
            BaseAd next = ads.get(index + 1);
            next.setLoadMode(loadMode);
            if (loadMode == LoadMode.SERIAL_RELOAD) {
                next.reload();
            } else {
                next.load();
            }
        }
    }

    /**
     * A clicked ad is used up.
     */
    public void onAdClicked() {
        loaded = false;
        if (listener != null) listener.onAdClicked();
    }

    protected void onAdShown() {
        showing = true;
        if (listener != null) listener.onShow();
    }

    public void onAdClosed() {
        close();
        if (listener != null) listener.onClose();
        if (reload || autoReload) reload();
    }
}
