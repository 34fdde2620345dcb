/*
 * Is told when a native ad's icon bitmap arrives.
 */
package co.mellevel.lib.ad.nativead;

import android.graphics.Bitmap;

public interface OnIconLoadedListener {
    void onIconLoaded(BaseNativeAd ad, Bitmap bitmap);
}
