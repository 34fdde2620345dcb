/*
 * Runs the library's VIP flow against BillingClient's test hooks and, for checking a purchase, an
 * ApiServer started through ServerListTest on port 8790. setUp drops BillingAgent's static
 * instance and any held purchases and clears the user session. It then initialises AppConfig,
 * VpnAgent and VipManager and builds a plain activity for billing calls; tearDown stops any server
 * and releases purchases again. Tests cover the sku catalogue, the result broadcast of an unpaid
 * purchase, a held purchase verified into VIP with the welcome screen, the welcome texts and the
 * feature URLs.
 */
package co.mellevel.lib.vip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import apiserver.ApiServer;
import co.mellevel.lib.ServerListTest;
import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.stat.AppConfig;
import co.mellevel.lib.utils.UserSession;
import co.mellevel.lib.vip.activity.VipWelcomeActivity;
import co.mellevel.lib.vip.api.VipFeature;
import co.mellevel.lib.vip.billing.BillingAgent;
import co.mellevel.lib.vip.feature.VipFeatureImpl;
import co.mellevel.lib.vip.manager.VipManager;
import co.mellevel.lib.vip.receiver.VipOrderVerifiedReceiver;
import co.mellevel.lib.vip.util.DensityUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import free.vpn.unblock.proxy.vpn.master.pro.activity.VipPurchaseActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Library side: the store's catalogue, purchases and their check by the API server, the
 * welcome, the VIP URLs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VipBillingTest {
    private Application app;
    private Activity activity;
    /**
     * Set only by the test that needs the server, hence the null check in tearDown.
     */
    private ApiServer server;

    /**
     * A new application per test: the agent of an earlier one is dropped.
     */
    public static void resetStatic(Class<?> type, String name) throws Exception {
        // getDeclaredField finds only fields declared on that exact class, and setAccessible lets
        // a private one be written. set(null, null) works only for a static field and throws for
        // an instance field.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        resetStatic(BillingAgent.class, "instance");
        BillingClient.releasePurchases();
        // With no user info, isVip starts false in every test.
        UserSession.userInfo = null;
        AppConfig.init(app);
        VpnAgent.init(app);
        VipManager.init(app, new VipFeatureImpl());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
        BillingClient.releasePurchases();
    }

    @Test
    public void theCatalogueGivesPricesAndTheTrialSku() {
        final List<SkuDetails> details = new ArrayList<>();
        BillingAgent.getInstance(activity).querySkuDetailsAsync("subs", Arrays.asList("vpn_sub_month1", "vpn_sub_year1"),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(int responseCode, List<SkuDetails> list) {
                        assertEquals(BillingClient.BillingResponse.OK, responseCode);
                        details.addAll(list);
                    }
                });
        // The response comes through the main looper, so details fills only after this idle.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("US$4.99", details.get(0).getPrice());
        // 29,990,000 micros is 29.99 in the price's currency. The same query leaves the trial sku
        // in UserSession.trialSkus.
        assertEquals(29990000, details.get(1).getPriceAmountMicros());
        assertEquals(Arrays.asList("vpn_sub_1month_trial"), UserSession.trialSkus);
    }

    @Test
    public void aLaunchedPurchaseIsAnsweredUnpaid() {
        BillingAgent.getInstance(activity).launchPurchase("vpn_sub_month1", "subs");
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The buy result is the last broadcast sent, and its action comes from
        // DensityUtils.getAction for "play_buy_result".
        Intent result = sent.get(sent.size() - 1);
        assertEquals(DensityUtils.getAction(app, "play_buy_result"), result.getAction());
        // The default of true makes a missing extra fail the check.
        assertFalse(result.getBooleanExtra("play_buy_successful", true));
        assertEquals(BillingClient.BillingResponse.USER_CANCELED, result.getIntExtra("play_buy_failed_code", 0));
        assertFalse(UserSession.isVip());
    }

    @Test
    public void aHeldPurchaseIsCheckedByTheServerAndTurnsTheUserVip() throws Exception {
        server = ServerListTest.startServer(null, 8790);
        final boolean[] heard = {false};
        VipOrderVerifiedReceiver.register(app, new VipOrderVerifiedReceiver.OnOrderVerifiedListener() {
            @Override
            public void onOrderVerified() {
                heard[0] = true;
            }
        });
        BillingClient.holdPurchase(new Purchase("vpn_sub_year1", "GPA.0001", "token-1", true));
        BillingAgent.checkPurchases(activity);
        // A single idle does not finish verification. The loop polls up to 100 times at 50 ms,
        // about 5 seconds, and idles the looper each round so the verified broadcast reaches the
        // receiver.
        for (int i = 0; i < 100 && !heard[0]; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertTrue(heard[0]);
        assertTrue(UserSession.isVip());
        assertEquals("vpn_sub_year1", UserSession.userInfo.getVipInfo().getSku());
        // Integer division by a day in ms truncates: an expiry just under 365 days ahead counts as
        // 364.
        long days = (UserSession.userInfo.getVipInfo().getExpireTime() - System.currentTimeMillis()) / (24 * 3600000L);
        assertEquals(364, days);
        Intent welcome = shadowOf(activity).getNextStartedActivity();
        assertEquals(VipWelcomeActivity.class.getName(), welcome.getComponent().getClassName());
        // The default of true means only an explicit false passes, marking a paid rather than free
        // VIP.
        assertFalse(welcome.getBooleanExtra("free_vip", true));
    }

    @Test
    public void theWelcomeShowsItsDaysOnlyForFreeVipAndEnjoyOpensTheVipPage() {
        // free_vip with vip_days 7 shows the day count. An intent with neither extra gets the paid
        // welcome text.
        Intent free = new Intent(app, VipWelcomeActivity.class).putExtra("free_vip", true).putExtra("vip_days", 7);
        VipWelcomeActivity welcome = Robolectric.buildActivity(VipWelcomeActivity.class, free).setup().get();
        assertEquals("You got 7 days of VIP", ((TextView) welcome.findViewById(R.id.vip_days_tv)).getText().toString());

        Intent paid = new Intent(app, VipWelcomeActivity.class);
        welcome = Robolectric.buildActivity(VipWelcomeActivity.class, paid).setup().get();
        assertEquals("Welcome, you are VIP now", ((TextView) welcome.findViewById(R.id.vip_days_tv)).getText().toString());
        // Enjoy opens VipPurchaseActivity and finishes the welcome screen.
        welcome.findViewById(R.id.vip_enjoy_tv).performClick();
        assertEquals(VipPurchaseActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void featureUrlsStandOnTheApiServersBaseUrl() {
        VipFeature feature = new VipFeatureImpl();
        // Three URL types append their paths to the same base address, while VPN_AD uses a
        // separate host.
        assertEquals("http://127.0.0.1:8790/v3/service/buy/", feature.getUrl(VipFeature.UrlType.BUY));
        assertEquals("http://127.0.0.1:8790/service/bonus/", feature.getUrl(VipFeature.UrlType.BONUS));
        assertEquals("http://127.0.0.1:8790/query/support_apps/", feature.getUrl(VipFeature.UrlType.APP_LIST));
        assertEquals("http://promo.vpnvendor.example/get_list", feature.getUrl(VipFeature.UrlType.VPN_AD));
    }
}
