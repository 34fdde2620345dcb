package com.duapps.ad;

import adstub.PlaceholderAd;

/**
 * Stand-in for the DU ad SDK's ad listener: loaded, clicked, closed.
 */
public interface DuAdListener extends PlaceholderAd.Listener {
}
