/*
 * Wraps an AdMob interstitial in BaseAd's load cycle. requestAd makes a new InterstitialAd for the
 * id, with this object as its listener. show plays it only while BaseAd reports it ready, and
 * destroy frees it.
 */
package co.mellevel.lib.ad.full;

import android.content.Context;

import co.mellevel.lib.ad.base.BaseAd;

import com.google.android.gms.ads.InterstitialAd;

/**
 * AdMob interstitial ("full_admob").
 */
public class FullAdmobAd extends BaseAd implements com.google.android.gms.ads.AdListener {
    private InterstitialAd interstitialAd;

    public FullAdmobAd(Context context, String adId, boolean autoReload) {
        super(context, adId);
        // If true, BaseAd's onAdClosed loads a new ad once this one is closed.
        this.autoReload = autoReload;
    }

    @Override
    public String getAdType() {
        return "full_admob";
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

    @Override
    public void destroy() {
        super.destroy();
        if (interstitialAd != null) interstitialAd.destroy();
        interstitialAd = null;
    }
}
