/*
 * Wraps a CloudTech native ad. Each request creates a CTNative that reports to this object. Once
 * it has loaded, its texts and images are copied into BaseNativeAd's fields, and click views are
 * registered on the CTNative.
 */
package co.mellevel.lib.ad.nativead;

import android.content.Context;
import android.view.View;

import com.cloudtech.ads.core.CTNative;

/**
 * CloudTech native ad ("native_ct").
 */
public class NativeCtAd extends BaseNativeAd implements com.cloudtech.ads.core.CTAdListener {
    private CTNative nativeAd;

    public NativeCtAd(Context context, String adId) {
        super(context, adId);
    }

    @Override
    public String getAdType() {
        return "native_ct";
    }

    @Override
    protected void requestAd() {
        nativeAd = new CTNative(context, adId);
        nativeAd.setAdListener(this);
        nativeAd.loadAd();
    }

    @Override
    public void onAdLoaded() {
        // onContentLoaded stores the content, fires the icon and image listeners and then marks
        // the ad loaded in BaseAd.
        onContentLoaded(nativeAd.getTitle(), nativeAd.getBody(), nativeAd.getCallToAction(), nativeAd.getIcon(), nativeAd.getImage());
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
        // BaseAd state is cleared first; the CTNative is then freed and dropped so register calls
        // do nothing.
        super.destroy();
        if (nativeAd != null) nativeAd.destroy();
        nativeAd = null;
    }
}
