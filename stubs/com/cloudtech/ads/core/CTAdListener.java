package com.cloudtech.ads.core;

import adstub.PlaceholderAd;

/**
 * Stand-in for the CloudTech SDK's ad listener: loaded, clicked, closed.
 */
public interface CTAdListener extends PlaceholderAd.Listener {
}
