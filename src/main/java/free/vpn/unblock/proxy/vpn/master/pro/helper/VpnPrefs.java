package free.vpn.unblock.proxy.vpn.master.pro.helper;

import android.app.Activity;
import android.content.Intent;

import co.mellevel.lib.vip.api.VipFeature;
import co.mellevel.lib.vip.feature.VipFeatureImpl;

import free.vpn.unblock.proxy.vpn.master.pro.activity.VipWelcomeActivity;

/**
 * The app's settings for the library.
 */
public class VpnPrefs {
    private static final VpnPrefs instance = new VpnPrefs();

    public static VpnPrefs getInstance() {
        return instance;
    }

    /**
     * The library's URLs, and the app's own welcome after a verified order.
     */
    public VipFeature getVipConfig() {
        return new VipFeatureImpl() {
            @Override
            public void openWelcome(Activity activity) {
                activity.startActivity(new Intent(activity, VipWelcomeActivity.class));
            }
        };
    }
}
