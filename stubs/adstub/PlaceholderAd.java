package adstub;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * Stand-in for an ad network's ad, shared by the ad SDK stand-ins in stubs/: no ad network can
 * serve an ad here. A load is answered on the main thread afterwards with a plain placeholder ad
 * (a title, a text, a button word, a solid-colour icon and image); a registered view reports its
 * clicks, and a shown full-screen ad reports its close.
 */
public class PlaceholderAd {

    public interface Listener {
        void onAdLoaded();

        void onAdClicked();

        void onAdClosed();
    }

    private static PlaceholderAd showing;

    protected final Context context;
    private final String unitId;
    private final String network;
    private final int color;
    private Listener listener;
    private View clickView;

    public PlaceholderAd(Context context, String unitId, String network, int color) {
        this.context = context.getApplicationContext();
        this.unitId = unitId;
        this.network = network;
        this.color = color;
    }

    public void setAdListener(Listener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onAdLoaded();
            }
        });
    }

    public String getTitle() {
        return network + " ad " + unitId;
    }

    public String getBody() {
        return "Placeholder ad from the " + network + " stand-in";
    }

    public String getCallToAction() {
        return "Open";
    }

    public Bitmap getIcon() {
        return Bitmap.createBitmap(new int[]{color}, 1, 1, Bitmap.Config.ARGB_8888);
    }

    public Bitmap getImage() {
        return getIcon();
    }

    public void registerViewForInteraction(View view) {
        unregisterView();
        clickView = view;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onAdClicked();
            }
        });
    }

    public void unregisterView() {
        if (clickView != null) clickView.setOnClickListener(null);
        clickView = null;
    }

    /**
     * Opens the network's full-screen ad page; its close reaches the listener.
     */
    protected void show(Class<? extends Activity> page) {
        showing = this;
        context.startActivity(new Intent(context, page).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public void destroy() {
        unregisterView();
    }

    static void closed() {
        PlaceholderAd ad = showing;
        showing = null;
        if (ad != null && ad.listener != null) ad.listener.onAdClosed();
    }
}
