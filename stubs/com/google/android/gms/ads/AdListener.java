package com.google.android.gms.ads;

import adstub.PlaceholderAd;

/**
 * Stand-in for AdMob's ad listener: loaded, clicked, closed.
 */
public interface AdListener extends PlaceholderAd.Listener {
}
