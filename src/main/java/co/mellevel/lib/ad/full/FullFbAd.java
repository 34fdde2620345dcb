/*
 * Wraps a Facebook interstitial in BaseAd's load cycle. Each request creates a new InterstitialAd
 * that reports back to this object, show plays it only when it is ready, and destroy frees it.
 */
package co.mellevel.lib.ad.full;

import android.content.Context;

import co.mellevel.lib.ad.base.BaseAd;

import com.facebook.ads.InterstitialAd;

/**
 * Facebook Audience Network interstitial ("full_fb").
 */
public class FullFbAd extends BaseAd implements com.facebook.ads.AdListener {
    private InterstitialAd interstitialAd;

    public FullFbAd(Context context, String adId, boolean autoReload) {
        super(context, adId);
        this.autoReload = autoReload;
    }

    @Override
    public String getAdType() {
        return "full_fb";
    }

    @Override
    protected void requestAd() {
        interstitialAd = new InterstitialAd(context, adId);
        interstitialAd.setAdListener(this);
        interstitialAd.loadAd();
    }

    @Override
    public void show() {
        if (!isReady()) return;
        interstitialAd.show();
        onAdShown();
    }

    /**
     * Drops the loaded interstitial.
     */
    public void reset() {
        // Leaves the ad not loading, not loaded and not showing, so the next load makes a new
        // request.
        destroy();
    }

    @Override
    public void destroy() {
        super.destroy();
        if (interstitialAd != null) interstitialAd.destroy();
        interstitialAd = null;
    }
}
