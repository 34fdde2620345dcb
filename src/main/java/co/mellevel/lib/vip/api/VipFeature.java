package co.mellevel.lib.vip.api;

import android.app.Activity;

/**
 * What the app gives the VIP library: its URLs and its welcome screen.
 */
public interface VipFeature {

    enum UrlType {
        BUY, BONUS, APP_LIST, VPN_AD
    }

    String getUrl(UrlType type);

    void openWelcome(Activity activity);
}
