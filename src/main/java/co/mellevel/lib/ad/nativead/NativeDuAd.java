/*
 * Wraps a DU native ad. It is keyed by an int placement id, whose string form serves as BaseAd's
 * ad id, and it holds a list of Facebook ids. Each request creates a DuNativeAd that reports to
 * this object, and the loaded content is copied into BaseNativeAd's fields.
 */
package co.mellevel.lib.ad.nativead;

import android.content.Context;
import android.view.View;

import com.duapps.ad.DuNativeAd;

import org.json.JSONArray;

/**
 * DU native ad ("native_du"); its Facebook ids go to the DU SDK's config.
 */
public class NativeDuAd extends BaseNativeAd implements com.duapps.ad.DuAdListener {
    /**
     * Kept as an int because DuNativeAd is built from the int rather than the string id.
     */
    private final int pid;
    /**
     * Never null: the setter replaces null with an empty array.
     */
    private JSONArray fbIds = new JSONArray();
    private DuNativeAd nativeAd;

    public NativeDuAd(Context context, int pid) {
        super(context, String.valueOf(pid));
        this.pid = pid;
    }

    @Override
    public String getAdType() {
        return "native_du";
    }

    public JSONArray getFbIds() {
        return fbIds;
    }

    public void setFbIds(JSONArray fbIds) {
        // Passing null here leaves an empty array, so getFbIds never returns null.
        this.fbIds = fbIds == null ? new JSONArray() : fbIds;
    }

    @Override
    protected void requestAd() {
        nativeAd = new DuNativeAd(context, pid);
        nativeAd.setAdListener(this);
        nativeAd.loadAd();
    }

    @Override
    public void onAdLoaded() {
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
        super.destroy();
        if (nativeAd != null) nativeAd.destroy();
        nativeAd = null;
    }
}
