package co.mellevel.lib.ad.full;

import android.content.Context;
import android.content.Intent;

import co.mellevel.lib.ad.HomeAdActivity;
import co.mellevel.lib.ad.nativead.NativeHomeAd;

/**
 * The app's own full-screen ad ("full_home"): a house ad shown on HomeAdActivity in its style.
 */
public class FullHomeAd extends NativeHomeAd {

    public FullHomeAd(Context context, String adId) {
        super(context, adId);
    }

    @Override
    public String getAdType() {
        return "full_home";
    }

    @Override
    public void show() {
        context.startActivity(new Intent(context, HomeAdActivity.class)
                .putExtra("ad_placement", getPlacement()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
