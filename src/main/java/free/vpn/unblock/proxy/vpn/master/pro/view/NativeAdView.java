/*
 * Inflates the chosen layout, fills the ad's title, description, icon and call-to-action, and logs
 * a show event tagged with the screen. Only the action button is registered with the ad for
 * clicks. The view is made visible once filled.
 */
package free.vpn.unblock.proxy.vpn.master.pro.view;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import co.mellevel.lib.ad.nativead.BaseNativeAd;
import co.mellevel.lib.stat.EventTracker;

import free.vpn.unblock.proxy.vpn.master.pro.R;

/**
 * Shows a native ad in the layout set by setLayoutRes; its action button opens the ad.
 */
public class NativeAdView extends FrameLayout {
    /**
     * Starts at 0, so setLayoutRes must be called before showAd, or the inflate has no layout to
     * use.
     */
    private int layoutRes;

    public NativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLayoutRes(@LayoutRes int layoutRes) {
        this.layoutRes = layoutRes;
    }

    /**
     * The tag names the screen the ad is shown on.
     */
    public void showAd(String tag, BaseNativeAd ad) {
        // Clears the previous ad's views so repeated calls don't stack layouts.
        removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutRes, this, true);
        // Logged on every call, with the tag under "from".
        EventTracker.logEvent(getContext(), "native_ad_show", "from", tag);
        ((TextView) findViewById(R.id.textViewAppName)).setText(ad.title);
        ((TextView) findViewById(R.id.textViewAppDesc)).setText(ad.description);
        ((ImageView) findViewById(R.id.imageViewAdIcon)).setImageBitmap(ad.iconBitmap);
        TextView action = findViewById(R.id.textViewAction);
        action.setText(ad.callToAction);
        // Only the action text is registered as the ad's click view.
        ad.registerClickView(action);
        // Visible only after the views are filled.
        setVisibility(VISIBLE);
    }
}
