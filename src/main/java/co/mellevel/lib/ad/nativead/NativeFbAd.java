/*
 * Wraps a Facebook native ad and can make one extra request after a failure before BaseAd counts
 * it as failed. Each request creates a new NativeAd that reports to this object, and the loaded
 * content is copied into BaseNativeAd's fields.
 */
package co.mellevel.lib.ad.nativead;

import android.content.Context;
import android.view.View;

import com.facebook.ads.NativeAd;

/**
 * Facebook Audience Network native ad ("native_fb"). With retry on error, a failed request is
 * made once more before it counts as failed.
 */
public class NativeFbAd extends BaseNativeAd implements com.facebook.ads.AdListener {
    private final boolean retryOnError;
    /**
     * True while the one extra request after a failure is under way.
     */
    private boolean retried;
    private NativeAd nativeAd;

    public NativeFbAd(Context context, String adId, boolean retryOnError) {
        super(context, adId);
        this.retryOnError = retryOnError;
    }

    @Override
    public String getAdType() {
        return "native_fb";
    }

    public NativeAd getNativeAd() {
        return nativeAd;
    }

    @Override
    protected void requestAd() {
        nativeAd = new NativeAd(context, adId);
        nativeAd.setAdListener(this);
        nativeAd.loadAd();
    }

    @Override
    public void onAdLoaded() {
        // Cleared on success, so a later failure gets its own retry.
        retried = false;
        onContentLoaded(nativeAd.getTitle(), nativeAd.getBody(), nativeAd.getCallToAction(), nativeAd.getIcon(), nativeAd.getImage());
    }

    @Override
    public void onAdFailed() {
        // With retry on, a first failure sets retried and requests again without calling BaseAd,
        // so loading stays true. A second failure clears retried and passes on to BaseAd, which
        // moves to the next ad in the serial modes.
        if (retryOnError && !retried) {
            retried = true;
            requestAd();
        } else {
            retried = false;
            super.onAdFailed();
        }
    }

    @Override
    public void registerClickView(View view) {
        if (nativeAd != null) nativeAd.registerViewForInteraction(view);
    }

    @Override
    public void unregisterView() {
        if (nativeAd != null) nativeAd.unregisterView();
    }

    @Override
    public void destroy() {
        super.destroy();
        if (nativeAd != null) nativeAd.destroy();
        nativeAd = null;
    }
}
