/*
 * Serves the app's own native ad from the "home_ad_config.json" config. requestAd finishes in the
 * same call: it reads the ad id's entry, loads the named drawables as bitmaps and marks the ad
 * loaded, or fails when there is no entry. A registered view opens the entry's url and marks the
 * ad clicked.
 */
package co.mellevel.lib.ad.nativead;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;

import co.mellevel.lib.stat.config.RemoteConfig;

import org.json.JSONObject;

/**
 * The app's own (house) native ad ("native_home"). Its content is the ad id's entry in the
 * "home_ad_config.json" config, with images from drawables named there; a click opens its url.
 */
public class NativeHomeAd extends BaseNativeAd {
    public int adStyle;
    private String url;
    private View clickView;

    public NativeHomeAd(Context context, String adId) {
        super(context, adId);
    }

    @Override
    public String getAdType() {
        return "native_home";
    }

    @Override
    protected void requestAd() {
        JSONObject configs = RemoteConfig.getJsonConfig("home_ad_config.json");
        JSONObject config = configs == null ? null : configs.optJSONObject(adId);
        // A missing config or entry fails the load, which in the serial modes passes it to the
        // next ad of the placement.
        if (config == null) {
            onAdFailed();
            return;
        }
        // Style 1 is used when the entry sets none.
        adStyle = config.optInt("style", 1);
        // An empty string when the entry has no "url".
        url = config.optString("url");
        onContentLoaded(config.optString("title"), config.optString("description"), config.optString("action"),
                drawable(config.optString("icon")), drawable(config.optString("image")));
    }

    private Bitmap drawable(String name) {
        // getIdentifier returns 0 when no drawable has that name; the bitmap is then null and the
        // icon or image listener is not called.
        int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        return id == 0 ? null : BitmapFactory.decodeResource(context.getResources(), id);
    }

    @Override
    public void registerClickView(View view) {
        clickView = view;
        // Replaces any click listener already on the view; unregisterView clears it again.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                // A click counts as using the ad, so it must be loaded again before it is next
                // ready.
                onAdClicked();
            }
        });
    }

    @Override
    public void unregisterView() {
        if (clickView != null) clickView.setOnClickListener(null);
        clickView = null;
    }
}
