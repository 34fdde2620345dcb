package co.mellevel.lib.ad.nativead;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import co.mellevel.lib.ad.R;

import com.google.android.gms.ads.NativeAd;

/**
 * AdMob advanced native ad ("native_advanced_admob"). It brings its own view: showAdView fills
 * the app's install or content layout and adds it to the page.
 */
public class NativeAdvancedAdmobAd extends BaseNativeAd implements com.google.android.gms.ads.AdListener {
    private NativeAd nativeAd;

    public NativeAdvancedAdmobAd(Context context, String adId) {
        super(context, adId);
    }

    @Override
    public String getAdType() {
        return "native_advanced_admob";
    }

    @Override
    protected void requestAd() {
        nativeAd = new NativeAd(context, adId);
        nativeAd.setAdListener(this);
        nativeAd.loadAd();
    }

    @Override
    public void onAdLoaded() {
        onContentLoaded(nativeAd.getTitle(), nativeAd.getBody(), nativeAd.getCallToAction(), nativeAd.getIcon(), nativeAd.getImage());
    }

    /**
     * Inflates the install or content layout with the ad's content, as the view with id
     * admobRootView, and adds it to the root with the given params.
     */
    public void showAdView(ViewGroup root, int installLayout, int contentLayout, ViewGroup.LayoutParams params) {
        View adView = LayoutInflater.from(root.getContext())
                .inflate(nativeAd.isAppInstall() ? installLayout : contentLayout, root, false);
        adView.setId(R.id.admobRootView);
        ((TextView) adView.findViewById(R.id.textViewAppName)).setText(title);
        ((TextView) adView.findViewById(R.id.textViewAppDesc)).setText(description);
        ((ImageView) adView.findViewById(R.id.imageViewAdIcon)).setImageBitmap(iconBitmap);
        ((ImageView) adView.findViewById(R.id.imageViewAdPic)).setImageBitmap(imageBitmap);
        TextView action = adView.findViewById(R.id.textViewAction);
        action.setText(callToAction);
        registerClickView(action);
        root.addView(adView, params);
    }

    /**
     * Drops the loaded ad; with destroyAd the network's ad is destroyed too.
     */
    public void reset(boolean destroyAd) {
        super.destroy();
        if (destroyAd && nativeAd != null) {
            nativeAd.destroy();
            nativeAd = null;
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
        reset(true);
    }
}
