package co.mellevel.lib.vip.manager;

import android.app.Activity;
import android.content.Context;

import co.mellevel.lib.utils.UserSession;
import co.mellevel.lib.vip.api.VipFeature;
import co.mellevel.lib.vip.billing.BillingAgent;

import com.android.billingclient.api.BillingClient.BillingResponse;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.Collections;
import java.util.List;

/**
 * The VIP library's state: the app's VipFeature and whether the welcome is still to be seen.
 * At init the store's trial SKUs are loaded into UserSession.trialSkus.
 */
public class VipManager {
    private static VipManager instance;
    private final Context context;
    private final VipFeature feature;
    private boolean welcomePending;

    private VipManager(Context context, VipFeature feature) {
        this.context = context;
        this.feature = feature;
    }

    public static void init(Context context, VipFeature feature) {
        instance = new VipManager(context.getApplicationContext(), feature);
        BillingAgent.getInstance(context).querySkuDetailsAsync("subs", Collections.singletonList("vpn_sub_1month_trial"),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                        if (responseCode != BillingResponse.OK) return;
                        UserSession.trialSkus.clear();
                        for (SkuDetails details : skuDetailsList) {
                            UserSession.trialSkus.add(details.getSku());
                        }
                    }
                });
    }

    public static VipManager getInstance() {
        return instance;
    }

    public Context getContext() {
        return context;
    }

    public VipFeature getFeature() {
        return feature;
    }

    public void setWelcomePending(boolean welcomePending) {
        this.welcomePending = welcomePending;
    }

    /**
     * A verified order makes the welcome pending and opens it over the activity, if there is one.
     */
    public void onOrderVerified(Activity activity) {
        setWelcomePending(true);
        if (activity != null) feature.openWelcome(activity);
    }
}
