package co.mellevel.lib.ad.nativead;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import co.mellevel.lib.ad.base.BaseAd;

/**
 * A native ad: its texts and images, shown by the app's views; the registered click view opens it.
 * An icon or image that arrives after the texts (from its URL) reaches its loaded listener.
 */
public abstract class BaseNativeAd extends BaseAd {
    public String title;
    public String description;
    public String callToAction;
    public String iconUrl;
    public String imageUrl;
    public Bitmap iconBitmap;
    public Bitmap imageBitmap;
    private OnIconLoadedListener iconLoadedListener;
    private OnImageLoadedListener imageLoadedListener;

    public BaseNativeAd(Context context, String adId) {
        super(context, adId);
    }

    /**
     * Makes the view open the ad when clicked.
     */
    public abstract void registerClickView(View view);

    public abstract void unregisterView();

    public void setOnIconLoadedListener(OnIconLoadedListener listener) {
        iconLoadedListener = listener;
    }

    public void setOnImageLoadedListener(OnImageLoadedListener listener) {
        imageLoadedListener = listener;
    }

    /**
     * Takes the loaded ad's content and marks it loaded.
     */
    protected void onContentLoaded(String title, String description, String callToAction, Bitmap icon, Bitmap image) {
        this.title = title;
        this.description = description;
        this.callToAction = callToAction;
        onIconLoaded(icon);
        onImageLoaded(image);
        super.onAdLoaded();
    }

    protected void onIconLoaded(Bitmap bitmap) {
        iconBitmap = bitmap;
        if (iconLoadedListener != null && bitmap != null) iconLoadedListener.onIconLoaded(this, bitmap);
    }

    protected void onImageLoaded(Bitmap bitmap) {
        imageBitmap = bitmap;
        if (imageLoadedListener != null && bitmap != null) imageLoadedListener.onImageLoaded(this, bitmap);
    }
}
