package com.facebook.ads;

import adstub.PlaceholderAd;

/**
 * Stand-in for Facebook Audience Network's ad listener: loaded, clicked, closed.
 */
public interface AdListener extends PlaceholderAd.Listener {
}
