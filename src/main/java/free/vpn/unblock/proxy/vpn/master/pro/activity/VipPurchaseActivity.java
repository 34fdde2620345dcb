/*
 * Shows the VIP subscription screen, which runs in one of two modes: a product list for non-VIP
 * users or a panel with the current plan, its renewal state and its end date. onCreate must call
 * initProductViews before setupBilling, because setupBilling may call updatePrices right away and
 * that needs the price TextViews. Prices come from the "billing.prefs" cache when it is under a
 * day old; otherwise SkuPriceCallback fetches them, caches them and pushes them back into the
 * fields. refreshVipInfo runs on every resume, after activation status 102 and after an order is
 * verified, and it switches the screen to the info panel once the user has VIP time. Click and
 * purchase-result broadcasts are logged with fromPage filled into the event name.
 */
package free.vpn.unblock.proxy.vpn.master.pro.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.constraint.ConstraintLayout;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.model.UserInfo;
import co.mellevel.lib.net.ActivateTask;
import co.mellevel.lib.receiver.VpnActivateReceiver;
import co.mellevel.lib.utils.ThreadPoolManager;
import co.mellevel.lib.utils.UserSession;
import co.mellevel.lib.vip.billing.BillingAgent;
import co.mellevel.lib.vip.billing.PurchaseListener;
import co.mellevel.lib.vip.receiver.VipOrderVerifiedReceiver;
import co.mellevel.lib.vip.stat.VipStats;
import co.mellevel.lib.vip.util.DensityUtils;

import com.android.billingclient.api.BillingClient.BillingResponse;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

import free.vpn.unblock.proxy.vpn.master.pro.R;
import free.vpn.unblock.proxy.vpn.master.pro.helper.ConnectionChecker;
import free.vpn.unblock.proxy.vpn.master.pro.util.AppUtils;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class VipPurchaseActivity extends BaseActivity implements View.OnClickListener, PurchaseListener {
    /**
     * Display strings that already include the currency; yearlyPrice holds the yearly price
     * divided into a per-month figure, built by formatYearlyPrice.
     */
    private String monthlyPrice, yearlyPrice;
    /**
     * Currency prefix taken from the monthly price string by getCurrencyUnit; it defaults to "US$"
     * when nothing is cached.
     */
    private String currencyUnit;
    private BillingAgent billingAgent;
    /**
     * Keeps setupBilling from registering orderVerifiedListener more than once.
     */
    private boolean receiverRegistered = false;
    /**
     * The "from" intent extra; it is filled into every logged event name by getFormattedString.
     */
    private String fromPage;

    // needed in purchase mode
    private TextView monthlyPriceTv, yearlyPriceTv;
    /**
     * Stays null in VIP mode because the product stub is never inflated, so refreshVipInfo
     * null-checks it before hiding it.
     */
    private ConstraintLayout purchaseItemsLayout;

    // needed in check vip mode
    private ConstraintLayout vipInfoLayout;
    /**
     * These stay null until initVipInfoViews inflates the info stub, so every writer calls that
     * method first.
     */
    private TextView vipTypeTv;
    private TextView autoRenewTv;
    private TextView autoRenewStatusTv;
    private TextView endTimeTv;

    /**
     * Registered in onCreate and unregistered in onDestroy, so its lifetime matches the activity.
     */
    private PurchaseResultReceiver purchaseReceiver;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        billingAgent = BillingAgent.getInstance(this);
        toolbar.setBackgroundResource(R.color.colorPrimaryDark);
        initProductViews();
        setupBilling();
        if (purchaseReceiver == null) {
            purchaseReceiver = new PurchaseResultReceiver();
        }
        context.registerReceiver(purchaseReceiver, new IntentFilter(DensityUtils.getAction(context, "play_buy_result")));
    }

    private void initProductViews() {
        if (UserSession.isVip()) {
            initVipInfoViews();
        } else {
            // Non-VIP path: inflating the product stub here is what makes monthlyPriceTv and
            // yearlyPriceTv non-null for updatePrices.
            ViewStub vs = findViewById(R.id.stub_vip_products);
            vs.inflate();

            findViewById(R.id.monthly_item_layout).setOnClickListener(this);
            findViewById(R.id.year_item_layout).setOnClickListener(this);
            TextView freeItem = findViewById(R.id.free_item_tv);
            if (ConnectionChecker.isAvailable(context)) {
                freeItem.setOnClickListener(this);
            } else {
                // When ConnectionChecker.isAvailable returns false, the trial entry is hidden and
                // gets no click listener.
                freeItem.setVisibility(View.GONE);
            }

            purchaseItemsLayout = findViewById(R.id.purchase_items_layout);
            monthlyPriceTv = findViewById(R.id.monthly_price_tv);
            yearlyPriceTv = findViewById(R.id.yearly_price_tv);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume so that VIP time gained while the screen was away replaces the
        // product list.
        refreshVipInfo();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        VipOrderVerifiedReceiver.unregister(this, orderVerifiedListener);
        context.unregisterReceiver(purchaseReceiver);
        purchaseReceiver = null;
    }

    private void setupBilling() {
        // Activation runs on the shared thread pool; its result arrives through
        // vpnActivateListener, which is registered first so the broadcast is not missed.
        if (ActivateTask.needActivate(this)) {
            VpnActivateReceiver.register(this, vpnActivateListener);
            ThreadPoolManager.getInstance().execute(new ActivateTask(this));
        }

        if (!UserSession.isVip()) {
            monthlyPrice = getSharedPreferences("billing.prefs", Context.MODE_PRIVATE).getString("vpn_sub_month1", null);
            yearlyPrice = getSharedPreferences("billing.prefs", Context.MODE_PRIVATE).getString("vpn_sub_year1", null);
            currencyUnit = getSharedPreferences("billing.prefs", Context.MODE_PRIVATE).getString("key_currency_unit", "US$");
            // The default of 0 makes the first run look more than a day old, so prices are always
            // queried once.
            long lastRefreshTime = getSharedPreferences("billing.prefs", Context.MODE_PRIVATE).getLong("refresh_sku_prices_time", 0);

            boolean isMoreThanOneDay = System.currentTimeMillis() - lastRefreshTime > DateUtils.DAY_IN_MILLIS;
            // The cache is used only when both prices are present and were refreshed within the
            // last 24 hours; if either one is missing, both SKUs are fetched again.
            if (!isMoreThanOneDay && !TextUtils.isEmpty(monthlyPrice) && !TextUtils.isEmpty(yearlyPrice)) {
                updatePrices();
            } else {
                List<String> skuIds = new ArrayList<>();
                skuIds.add("vpn_sub_month1");
                skuIds.add("vpn_sub_year1");
                // Both SKUs are queried as "subs" in a single request; SkuPriceCallback writes the
                // results into the cache and into this activity.
                billingAgent.querySkuDetailsAsync("subs", skuIds, new SkuPriceCallback(this));
            }

            if (!receiverRegistered) {
                VipOrderVerifiedReceiver.register(this, orderVerifiedListener);
                receiverRegistered = true;
            }
        }

        // Set in both modes, so VIP users still get renewal updates through onPurchasesUpdated.
        billingAgent.setPurchaseListener(this);
        fromPage = getIntent().getStringExtra("from");

        VipStats.logEvent("vip_enter_page", "from", fromPage);
    }

    private VpnActivateReceiver.ActivateListener vpnActivateListener = new VpnActivateReceiver.ActivateListener() {
        @Override
        public void onActivateStatus(int status) {
            // Only status 102 refreshes the VIP panel; every other status is ignored.
            switch (status) {
                case 102:
                    refreshVipInfo();
                    break;
            }
        }
    };

    private void refreshVipInfo() {
        // Defaults mean "no VIP". With a null userInfo all three tests below stay false, which is
        // why the later user.getVipInfo() call cannot reach a null user.
        boolean isVip = false, isSubscription = false;
        long expireTime = 0, vipLeftTime = 0;
        boolean isAutorenew = false;
        UserInfo user = UserSession.userInfo;
        if (user != null) {
            isVip = user.isVip();
            vipLeftTime = user.getVipInfo().getRemainingTime();
            isSubscription = user.isSubscribed();
            expireTime = user.getVipInfo().getExpireTime();
            isAutorenew = user.getVipInfo().isAutoRenew();
        }

        // Any one of these is enough: a VIP flag, an active subscription, or remaining time above
        // zero.
        if (isVip || isSubscription || vipLeftTime > 0) {
            initVipInfoViews();
            if (purchaseItemsLayout != null) {
                purchaseItemsLayout.setVisibility(View.GONE);
            }

            vipTypeTv.setText(getSkuTitle(user.getVipInfo().getSku()));
            // A VIP user gets an absolute expiry timestamp and a renewal state; otherwise only the
            // relative remaining time is known.
            if (isVip) {
                updateVipEndTime(expireTime, isAutorenew);
            } else {
                // remaining time is in seconds
                updateExpireTime(vipLeftTime);
            }
        }
    }

    /**
     * Maps a SKU id to a plan label, ignoring case. Unknown ids give an empty title. The monthly
     * and yearly checks are separate ifs, but no id appears in both lists.
     */
    private String getSkuTitle(String skuId) {
        String title = "";

        // monthly
        if ("vpn_sub_1month_trial".equalsIgnoreCase(skuId)) {
            title = getString(R.string.free_trial_vip);
        } else if ("vpn_sub_month".equalsIgnoreCase(skuId) ||
                "vpn_sub_month1".equalsIgnoreCase(skuId) ||
                "vpn_sub_month_try".equalsIgnoreCase(skuId) ||
                "vpn_sub_month_try_b".equalsIgnoreCase(skuId) ||
                "sub_monthly_save".equalsIgnoreCase(skuId)) {
            title = getString(R.string.type_1_month_vip);
        }

        // year
        if ("vpn_sub_year".equalsIgnoreCase(skuId) ||
                "vpn_sub_year1".equalsIgnoreCase(skuId) ||
                "vpn_sub_year_try".equalsIgnoreCase(skuId) ||
                "sub_yearly_save".equalsIgnoreCase(skuId)) {
            title = getString(R.string.type_12_months_vip);
        }

        return title;
    }

    private void updateVipEndTime(long endTime, boolean isAutoRenew) {
        // Locale.US keeps English month names whatever the device language is. endTime is read as
        // epoch milliseconds, as Date(long) requires.
        SimpleDateFormat formatter = new SimpleDateFormat("MMM dd, yyyy", Locale.US);
        Date date = new Date(endTime);
        String expire = formatter.format(date);
        endTimeTv.setText(getString(R.string.vip_ends, expire));

        // The label and status pair is chosen together: "on" goes with the auto-renewal text, and
        // "off" goes with the expire text.
        if (isAutoRenew) {
            autoRenewStatusTv.setText(getString(R.string.vip_on_upper));
            autoRenewTv.setText(getString(R.string.auto_renewal));
        } else {
            autoRenewStatusTv.setText(getString(R.string.vip_off_upper));
            autoRenewTv.setText(getString(R.string.vip_text_expire_day));
        }
    }

    /**
     * time is in seconds. For example, 86400 becomes now + 86,400,000 ms, which shows tomorrow's
     * date; 1000L keeps the multiply in long arithmetic.
     */
    private void updateExpireTime(long time) {
        autoRenewTv.setText(getString(R.string.vip_text_expire_day));
        autoRenewStatusTv.setText(getString(R.string.vip_off_upper));

        SimpleDateFormat formatter = new SimpleDateFormat("MMM dd,yyyy", Locale.US);
        Date date = new Date(System.currentTimeMillis() + time * 1000L);
        String expire = formatter.format(date);
        endTimeTv.setText(getString(R.string.vip_ends, expire));
    }

    @Override
    public void onPurchasesUpdated(List<Purchase> purchases) {
        // Purchase updates only adjust the renewal labels of the plan the user already holds.
        if (purchases == null || purchases.isEmpty()) return;

        UserInfo user = UserSession.userInfo;
        if (user == null) return;

        // Despite the variable's name, this holds the SKU of the user's current plan; purchases
        // are matched against it.
        String orderId = user.getVipInfo().getSku();

        for (Purchase purchase : purchases) {
            if (TextUtils.equals(purchase.getSku(), orderId)) {
                // A match for a user who is not VIP ends the whole loop without changing the
                // views.
                if (!UserSession.isVip()) return;
                // Makes sure the info views exist before their text is set.
                initVipInfoViews();
                if (purchase.isAutoRenewing()) {
                    autoRenewTv.setText(getString(R.string.automatic_renewal));
                    autoRenewStatusTv.setText(getString(R.string.vip_on_upper));
                } else {
                    autoRenewTv.setText(getString(R.string.vip_text_expire_day));
                    autoRenewStatusTv.setText(getString(R.string.vip_off_upper));
                }
            }
        }
    }

    /**
     * Static with a weak reference, so a pending billing query does not keep a closed activity
     * alive. The application context lets the cache still be written after the activity is gone.
     */
    private static class SkuPriceCallback implements SkuDetailsResponseListener {
        private Context appContext;
        private WeakReference<VipPurchaseActivity> activityRef;

        SkuPriceCallback(VipPurchaseActivity activity) {
            appContext = activity.getApplicationContext();
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
            if (responseCode == BillingResponse.OK) {
                // save flag to avoid refreshing product prices repeatedly for one day
                appContext.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE)
                        .edit()
                        .putLong("refresh_sku_prices_time", System.currentTimeMillis())
                        .apply();

                VipPurchaseActivity activity = activityRef.get();
                // The activity is gone: results are only cached, so the next screen can show them
                // without querying again.
                if (activity == null) {
                    for (SkuDetails skuDetails : skuDetailsList) {
                        if (TextUtils.equals(skuDetails.getSku(), "vpn_sub_month1")) {
                            appContext.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE)
                                    .edit()
                                    .putString("vpn_sub_month1", skuDetails.getPrice())
                                    .putString("key_currency_unit", getCurrencyUnit(skuDetails))
                                    .apply();
                        } else if (TextUtils.equals(skuDetails.getSku(), "vpn_sub_year1")) {
                            String priceStr = formatYearlyPrice(skuDetails);
                            // An empty price leaves the old cached yearly value in place.
                            if (!TextUtils.isEmpty(priceStr)) {
                                appContext.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE)
                                        .edit()
                                        .putString("vpn_sub_year1", priceStr)
                                        .apply();
                            }
                        }
                    }
                } else {
                    for (SkuDetails skuDetails : skuDetailsList) {
                        if (TextUtils.equals(skuDetails.getSku(), "vpn_sub_month1")) {
                            activity.monthlyPrice = skuDetails.getPrice();
                            activity.currencyUnit = getCurrencyUnit(skuDetails);

                            appContext.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE)
                                    .edit()
                                    .putString("vpn_sub_month1", skuDetails.getPrice())
                                    .putString("key_currency_unit", activity.currencyUnit)
                                    .apply();
                        } else if (TextUtils.equals(skuDetails.getSku(), "vpn_sub_year1")) {
                            String priceStr = formatYearlyPrice(skuDetails);
                            if (!TextUtils.isEmpty(priceStr)) {
                                appContext.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE)
                                        .edit()
                                        .putString("vpn_sub_year1", priceStr)
                                        .apply();

                                activity.yearlyPrice = priceStr;
                            }

                        }
                    }

                    // update UI of activity
                    activity.updatePrices();
                }
            }
        }

        /**
         * Turns the yearly price into a per-month figure. For example, 29,990,000 micros gives
         * 29.99 / 12 ≈ 2.4992, "#.##" formats that as "2.5" (trailing zero dropped), and with the
         * prefix it becomes "US$2.5". An empty price string returns null.
         */
        private String formatYearlyPrice(SkuDetails skuDetails) {
            String priceStr;
            if (TextUtils.isEmpty(skuDetails.getPrice())) return null;

            String currencyUnit = getCurrencyUnit(skuDetails);
            float yearlyPrice = skuDetails.getPriceAmountMicros() / 1000000f / 12f;
            DecimalFormat format = new DecimalFormat("#.##");
            priceStr = format.format(yearlyPrice);
            priceStr = currencyUnit + priceStr;

            return priceStr;
        }

        /**
         * Returns everything before the first digit of the formatted price; for example, "US$4.99"
         * stops at index 3 and gives "US$". A price with no digits falls back to the ISO currency
         * code. A price that starts with a digit gives an empty string.
         */
        private String getCurrencyUnit(SkuDetails skuDetails) {
            String price = skuDetails.getPrice();
            String unit;
            if (TextUtils.isEmpty(price)) {
                unit = "US$";
            } else {
                int index = 0;
                while (index < price.length()) {
                    if (Character.isDigit(price.charAt(index))) break;
                    else index++;
                }

                // means there is not any digits
                if (index == price.length()) {
                    unit = skuDetails.getPriceCurrencyCode();
                } else {
                    unit = price.substring(0, index);
                }
            }

            return unit;
        }
    }

    /**
     * Sets only the fields that have a value, so a half-filled response does not wipe the other
     * label; both prices use the per-month suffix string.
     */
    private void updatePrices() {
        if (!TextUtils.isEmpty(monthlyPrice))
            monthlyPriceTv.setText(getString(R.string.vip_monthly_price_suffix, monthlyPrice));
        if (!TextUtils.isEmpty(yearlyPrice))
            yearlyPriceTv.setText(getString(R.string.vip_monthly_price_suffix, yearlyPrice));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.free_item_tv) {
            // All three entries launch "subs" purchases; the result comes back through the
            // "play_buy_result" broadcast handled by PurchaseResultReceiver.
            billingAgent.launchPurchase("vpn_sub_1month_trial", "subs");
        } else if (v.getId() == R.id.year_item_layout) {
            billingAgent.launchPurchase("vpn_sub_year1", "subs");
        } else if (v.getId() == R.id.monthly_item_layout) {
            billingAgent.launchPurchase("vpn_sub_month1", "subs");
        }

        // Logged on every click that reaches this listener, whichever item it was.
        Map<String, String> params = new HashMap<>();
        params.put("vip_type", BillingAgent.vipType);
        params.put("vpn_connected", String.valueOf(VpnAgent.getInstance().isConnected()));
        AppUtils.logEvent(context, getFormattedString(R.string.stat_vip_page_click), params);
    }

    private void initVipInfoViews() {
        // Guarded by vipInfoLayout so repeated calls inflate and look up the views only once. The
        // stub null check covers a stub that has already been inflated, since a ViewStub leaves
        // the hierarchy once it inflates.
        if (vipInfoLayout == null) {
            ViewStub vs = findViewById(R.id.stub_vip_info);
            if (vs != null) vs.inflate();

            vipInfoLayout = findViewById(R.id.vip_info_layout);
            vipTypeTv = findViewById(R.id.vip_type_tv);
            autoRenewTv = findViewById(R.id.auto_renew_tv);
            autoRenewStatusTv = findViewById(R.id.auto_renew_status_tv);
            endTimeTv = findViewById(R.id.end_time_tv);
        }
    }

    /**
     * Fills fromPage into the string resource's placeholder, so each event name carries the page
     * that opened this screen.
     */
    private String getFormattedString(@StringRes int id) {
        return getString(id, fromPage);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_vip_purchase;
    }

    /**
     * An inner class rather than a static one, because it needs getFormattedString and therefore
     * this activity's fromPage.
     */
    class PurchaseResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Map<String, String> params = new HashMap<>();
            params.put("vip_type", BillingAgent.vipType);
            params.put("vpn_connected", String.valueOf(VpnAgent.getInstance().isConnected()));
            if (intent.getBooleanExtra("play_buy_successful", false)) {
                AppUtils.logEvent(context, getFormattedString(R.string.stat_vip_page_suss), params);
            } else {
                // A failure without "play_buy_failed_code" is logged with 999 as the reason.
                params.put("reason", String.valueOf(intent.getIntExtra("play_buy_failed_code", 999)));
                AppUtils.logEvent(context, getFormattedString(R.string.stat_vip_page_fail), params);
            }
        }
    }

    /**
     * Registered in setupBilling only for non-VIP users; on verification it refreshes the screen,
     * which switches it to the info panel.
     */
    private VipOrderVerifiedReceiver.OnOrderVerifiedListener orderVerifiedListener = new VipOrderVerifiedReceiver.OnOrderVerifiedListener() {
        @Override
        public void onOrderVerified() {
            refreshVipInfo();
        }
    };

}
