/*
 * Wraps the store's billing client as a process-wide singleton that also receives the store's
 * purchase updates. Purchases from the store's update callback, and owned subscriptions found by
 * checkPurchases, go first to the PurchaseListener and then to verify. verify posts each purchase
 * to the API server on a pool thread and hands the outcome to the main thread. Only the update
 * callback's path broadcasts play_buy_result, but on both paths a verified order sends the
 * verified broadcast and lets VipManager open the welcome. verify reads the URL from VipManager's
 * feature, so VipManager.init must run first; otherwise the lookup throws inside the try and the
 * order is only logged as an error.
 */
package co.mellevel.lib.vip.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import co.mellevel.lib.model.UserInfo;
import co.mellevel.lib.net.ActivateTask;
import co.mellevel.lib.utils.EventLogger;
import co.mellevel.lib.utils.ThreadPoolManager;
import co.mellevel.lib.utils.UserSession;
import co.mellevel.lib.vip.api.VipFeature;
import co.mellevel.lib.vip.manager.VipManager;
import co.mellevel.lib.vip.receiver.VipOrderVerifiedReceiver;
import co.mellevel.lib.vip.util.DensityUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponse;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.List;

import org.json.JSONObject;

/**
 * The store's side of VIP: the catalogue, purchases, and each purchase checked with the API
 * server at VipFeature's BUY URL. A launched purchase's outcome is broadcast on the app's
 * "play_buy_result" action; a verified order turns the user VIP, tells VipOrderVerifiedReceiver's
 * listeners and opens the welcome.
 */
public class BillingAgent implements PurchasesUpdatedListener {
    /**
     * The SKU of the last purchase launched.
     */
    public static String vipType = "";
    /**
     * Created by the first getInstance call and kept for the process; nothing resets it.
     */
    private static BillingAgent instance;
    private final Context context;
    private final BillingClient client;
    /**
     * Bound to the main looper, so work that verify posts from a pool thread runs on the UI
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Null until getInstance is given an activity; launchPurchase and the welcome use it.
     */
    private Activity activity;
    private PurchaseListener purchaseListener;

    private BillingAgent(Context context) {
        this.context = context;
        client = new BillingClient(this);
    }

    /**
     * Given an activity, purchases are launched from it and the welcome opens over it.
     */
    public static BillingAgent getInstance(Context context) {
        // Keeps the application context rather than the caller's, so the singleton holds no screen
        // through its context. Only the first call's context is used here.
        if (instance == null) instance = new BillingAgent(context.getApplicationContext());
        // Each call with an activity replaces the stored one, so the last activity given wins. A
        // non-activity context leaves the previous activity in place.
        if (context instanceof Activity) instance.activity = (Activity) context;
        return instance;
    }

    public void querySkuDetailsAsync(String type, List<String> skus, SkuDetailsResponseListener listener) {
        client.querySkuDetailsAsync(type, skus, listener);
    }

    public void setPurchaseListener(PurchaseListener purchaseListener) {
        this.purchaseListener = purchaseListener;
    }

    public void launchPurchase(String sku, String type) {
        // Recorded before the flow starts, so it holds this SKU even when the purchase then fails
        // or is cancelled.
        vipType = sku;
        client.launchBillingFlow(activity, sku, type);
    }

    /**
     * Checks the purchases the store already owns.
     */
    public static void checkPurchases(Activity activity) {
        BillingAgent agent = getInstance(activity);
        // Only subscriptions are queried.
        List<Purchase> owned = agent.client.queryPurchases("subs");
        // With nothing owned there is no listener call, no verification and no broadcast.
        if (owned.isEmpty()) return;
        agent.notifyPurchases(owned);
        // false: restoring owned purchases sends no play_buy_result, yet a verified one still
        // turns the user VIP and opens the welcome.
        agent.verify(owned, false);
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        // Needs OK and at least one purchase. OK with a null or empty list falls to the else
        // branch and broadcasts failure with code OK.
        if (responseCode == BillingResponse.OK && purchases != null && !purchases.isEmpty()) {
            notifyPurchases(purchases);
            verify(purchases, true);
        } else {
            broadcastResult(false, responseCode);
        }
    }

    private void notifyPurchases(List<Purchase> purchases) {
        // The listener is optional. It sees the purchases before and whether or not the server
        // verifies them.
        if (purchaseListener != null) purchaseListener.onPurchasesUpdated(purchases);
    }

    /**
     * Sends each purchase to the API server (activating the device first when needed), then
     * reloads the user's VIP state; the result is handled on the main thread.
     */
    private void verify(final List<Purchase> purchases, final boolean broadcast) {
        ThreadPoolManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // Stays false if an exception comes before any purchase is verified.
                boolean verified = false;
                try {
                    // Activation runs to completion on this pool thread before
                    // UserSession.userInfo is read below.
                    if (ActivateTask.needActivate(context)) new ActivateTask(context).run();
                    UserInfo user = UserSession.userInfo;
                    String url = VipManager.getInstance().getFeature().getUrl(VipFeature.UrlType.BUY);
                    for (Purchase purchase : purchases) {
                        JSONObject params = new JSONObject().put("user_id", user.userId).put("token", user.token)
                                .put("sku", purchase.getSku()).put("order_id", purchase.getOrderId())
                                .put("purchase_token", purchase.getPurchaseToken())
                                .put("auto_renew", purchase.isAutoRenewing());
                        // |= makes the result true if any one purchase is verified. A reply
                        // without "verified" counts as false.
                        verified |= ActivateTask.request(context, url, params).optBoolean("verified");
                    }
                    // VIP status is reloaded once, after all purchases are sent.
                    if (verified) ActivateTask.loadStatus(context, user);
                } catch (Exception e) {
                    // An exception ends the loop early. A purchase verified before it still
                    // counts, so success can be true while loadStatus was skipped.
                    EventLogger.logEvent(context, "vip_order_verify_error", "reason", String.valueOf(e), 0);
                }
                final boolean success = verified;
                // Posted even when verification failed, so a launched purchase always gets a
                // result broadcast.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The code is OK or ERROR, not anything from the server's reply.
                        if (broadcast) broadcastResult(success, success ? BillingResponse.OK : BillingResponse.ERROR);
                        if (success) {
                            VipOrderVerifiedReceiver.sendVerified(context);
                            // With no stored activity, this only marks the welcome pending.
                            VipManager.getInstance().onOrderVerified(activity);
                        }
                    }
                });
            }
        });
    }

    private void broadcastResult(boolean successful, int code) {
        // The action is the package name plus ".play_buy_result"; receivers read the two extras by
        // these keys.
        context.sendBroadcast(new Intent(DensityUtils.getAction(context, "play_buy_result"))
                .putExtra("play_buy_successful", successful).putExtra("play_buy_failed_code", code));
    }
}
