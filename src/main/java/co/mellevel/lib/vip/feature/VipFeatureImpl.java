/*
 * Builds the service URLs the VIP feature uses and launches the welcome screen. getUrl appends a
 * fixed path to the current ServerListManager base for buy, bonus and app-list requests, while the
 * VPN ad address is absolute and ignores that base. openWelcome passes free_vip as false, so the
 * welcome screen shows its generic text rather than a day count.
 */
package co.mellevel.lib.vip.feature;

import android.app.Activity;
import android.content.Intent;

import co.mellevel.lib.utils.ServerListManager;
import co.mellevel.lib.vip.activity.VipWelcomeActivity;
import co.mellevel.lib.vip.api.VipFeature;

public class VipFeatureImpl implements VipFeature {
    @Override
    public String getUrl(VipFeature.UrlType type) {
        String base = ServerListManager.getBaseUrl();

        switch (type) {
            case BUY:
                return base + getBuyPath();
            case BONUS:
                return base + getBonusPath();
            case APP_LIST:
                return base + getAppListPath();
            case VPN_AD:
                return getVpnAdUrl();
        }

        // Any type without a case gets the bare base URL.
        return base;
    }

    @Override
    public void openWelcome(Activity activity) {
        Intent intent = new Intent(activity, VipWelcomeActivity.class);
        intent.putExtra("free_vip", false);
        activity.startActivity(intent);
    }

    public String getBuyPath() {
        return "/v3/service/buy/";
    }

    public String getBonusPath() {
        return "/service/bonus/";
    }

    public String getAppListPath() {
        return "/query/support_apps/";
    }

    public String getVpnAdUrl() {
        return "http://promo.vpnvendor.example/get_list";
    }
}
