/*
 * Is told when a native ad's main image bitmap arrives.
 */
package co.mellevel.lib.ad.nativead;

import android.graphics.Bitmap;

public interface OnImageLoadedListener {
    void onImageLoaded(BaseNativeAd ad, Bitmap bitmap);
}
