package free.vpn.unblock.proxy.vpn.master.pro.helper;

import co.mellevel.lib.vip.api.VipFeature;
import co.mellevel.lib.vip.feature.VipFeatureImpl;

/**
 * The app's settings for the library.
 */
public class VpnPrefs {
    private static final VpnPrefs instance = new VpnPrefs();

    public static VpnPrefs getInstance() {
        return instance;
    }

    public VipFeature getVipConfig() {
        return new VipFeatureImpl();
    }
}
