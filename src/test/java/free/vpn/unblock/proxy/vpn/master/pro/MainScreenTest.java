/*
 * Robolectric tests that drive MainActivity through clicks and check what it opens and shows.
 * Before each test, setUp resets the library's static state and starts an ApiServer with the
 * default data on port 8790. It then starts the app with consent already given, waits for the
 * server list fetch, and only then builds the activity; tearDown stops the server and releases any
 * purchase held in BillingClient. The main looper runs queued work only when a test calls idle,
 * idleFor or runOneTask, so each step that posts work is followed by one of them before the
 * checks. Ad texts checked are PlaceholderAd titles (network name, " ad ", unit id), and tracked
 * events are read back from the log.
 */
package free.vpn.unblock.proxy.vpn.master.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import apiserver.ApiServer;
import co.mellevel.lib.ServerListTest;
import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.ad.AdLoader;
import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.model.AccountState;
import co.mellevel.lib.model.UserInfo;
import co.mellevel.lib.openvpn.OpenVpnService;
import co.mellevel.lib.utils.StatusManager;
import co.mellevel.lib.utils.UserSession;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import free.vpn.unblock.proxy.vpn.master.pro.activity.AboutActivity;
import free.vpn.unblock.proxy.vpn.master.pro.activity.FullNativeAdActivity;
import free.vpn.unblock.proxy.vpn.master.pro.activity.MainActivity;
import free.vpn.unblock.proxy.vpn.master.pro.activity.SettingsActivity;
import free.vpn.unblock.proxy.vpn.master.pro.activity.VipPurchaseActivity;
import free.vpn.unblock.proxy.vpn.master.pro.activity.VipWelcomeActivity;
import free.vpn.unblock.proxy.vpn.master.pro.core.AppContext;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

/**
 * What the main screen opens, started as the app starts.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Runs for the whole test on port 8790 and is stopped in tearDown; until then it keeps the
     * devices and users it activated, which the restart test relies on.
     */
    private ApiServer server;
    private AppContext app;
    /**
     * Kept so returnAfterAWhile can pause and resume the same activity instance.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Done first, so library state left by an earlier test doesn't carry over into this one.
        new AppStartTest().resetLibrary();
        server = ServerListTest.startServer(null, 8790);
        app = ServerListScreenTest.startAgreed();
        ServerListTest.awaitFetch();
        // setup() runs create, start and resume; building after awaitFetch returns means the fetch
        // has finished before onCreate.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // Runs the tasks posted during create and resume before any test reads the screen.
        idle();
    }

    @After
    public void tearDown() {
        server.stop();
        BillingClient.releasePurchases();
    }

    private static void idle() {
        // Runs every task that is due now; tasks delayed past the current looper time stay queued
        // until idleFor advances the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Taps Connect and starts the service, whose states are then queued on the main thread.
     */
    private ServiceController<OpenVpnService> startConnecting() {
        main.findViewById(R.id.connect_tv).performClick();
        idle();
        // Robolectric only records startService, so the service is built from the recorded intent
        // and onStartCommand is called by hand; the intent is null if the click started no
        // service.
        Intent intent = shadowOf(app).getNextStartedService();
        ServiceController<OpenVpnService> service = Robolectric.buildService(OpenVpnService.class, intent).create();
        // No idle here: the connection states stay queued, so a caller can step through them with
        // runOneTask or run them all, as connect does.
        service.get().onStartCommand(intent, 0, 1);
        return service;
    }

    private ServiceController<OpenVpnService> connect() {
        ServiceController<OpenVpnService> service = startConnecting();
        // Runs all queued states, so the screen and the notification show the last one, which the
        // tests expect to be Connected.
        idle();
        return service;
    }

    private void disconnect(ServiceController<OpenVpnService> service) {
        // The agent is told first; the service is then destroyed by hand because Robolectric
        // doesn't end it, and idle delivers the resulting state.
        VpnAgent.getInstance().disconnect();
        service.destroy();
        idle();
    }

    private static String notificationTitle(NotificationManager notifications) {
        // Reads the title extra of the first posted notification; with none posted get(0) throws,
        // so callers use it only while one is expected.
        return shadowOf(notifications).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE);
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static boolean logged(String event) {
        // ShadowLog keeps log lines by tag; a line counts when it starts with the event name, so a
        // name that is a prefix of another event also matches it.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EventTracker")) {
            if (item.msg.startsWith(event)) return true;
        }
        return false;
    }

    /**
     * Opens the VIP page from the main screen, which activates the device first.
     */
    private VipPurchaseActivity openVipPage() throws InterruptedException {
        main.findViewById(R.id.vip_tv).performClick();
        VipPurchaseActivity page = AppStartTest.start(VipPurchaseActivity.class, AppStartTest.next(VipPurchaseActivity.class));
        // Activation answers on another thread: up to 100 waits of 50 ms (5 s in all) for
        // UserSession.userInfo to be set; the loop ends either way and nothing asserts the result.
        for (int i = 0; i < 100 && UserSession.userInfo == null; i++) Thread.sleep(50);
        // A further 100 ms, then idle, so work posted to the main looper once userInfo is set can
        // run before the page is returned.
        Thread.sleep(100);
        idle();
        return page;
    }

    /**
     * Back after more than 30 s away.
     */
    private void returnAfterAWhile() {
        controller.pause();
        // The pause time is moved 31000 ms back, 1 s past the 30 s limit, while the activity is
        // paused, so the following resume counts as a return after a while.
        app.setLastPausedMillis(System.currentTimeMillis() - 31000);
        controller.resume();
        // Advances the looper clock 1.3 s so tasks delayed by up to that much after resume run;
        // the return page or guide is checked only after this.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
    }

    @Test
    public void connectShowsTheStateAndEveryDisconnectDialogShowsAnAdAndItsDoneDisconnects() {
        // The placement holds four ads, and each dialog uses one up: each connection loads again.
        for (int i = 0; i < 5; i++) {
            ServiceController<OpenVpnService> service = connect();
            assertEquals("Connected", text(main.getWindow().getDecorView(), R.id.state_tv));

            main.findViewById(R.id.connect_tv).performClick();
            idle();
            DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("disconnect");
            // Must hold in every round, the fifth included, whose ad can only come from a load
            // made after an earlier connection.
            assertEquals(View.VISIBLE, dialog.getView().findViewById(R.id.native_ad_view).getVisibility());
            assertEquals("Facebook ad fb_disconnect_native", text(dialog.getView(), R.id.textViewAppName));
            dialog.getView().findViewById(R.id.disconnect_done_tv).performClick();
            idle();
            // The done button stops the service; Robolectric only records stopService, so the stop
            // is checked here and the service is then destroyed by hand.
            assertEquals(OpenVpnService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
            service.destroy();
            idle();
            assertEquals("Disconnected", text(main.getWindow().getDecorView(), R.id.state_tv));
        }
    }

    @Test
    public void settingsSaveTheSwitchOffHidesTheNotificationAndOnShowsItAtTheNextConnection() {
        ServiceController<OpenVpnService> service = connect();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // One notification while connected, with the switch on at the start.
        assertEquals(1, shadowOf(notifications).size());
        main.findViewById(R.id.settings_tv).performClick();
        SettingsActivity settings = AppStartTest.start(SettingsActivity.class, AppStartTest.next(SettingsActivity.class));
        View toggle = settings.findViewById(R.id.notification_switch);
        assertTrue(((android.widget.Checkable) toggle).isChecked());
        // Turning the switch off is saved at once and cancels the posted notification without
        // waiting for a disconnect.
        toggle.performClick();
        assertEquals(false, StatusManager.getInstance().isNotificationEnabled(true));
        assertEquals(0, shadowOf(notifications).size());
        disconnect(service);
        // A new connection with the switch off posts no notification.
        service = connect();
        assertEquals(0, shadowOf(notifications).size());

        toggle.performClick();
        assertTrue(StatusManager.getInstance().isNotificationEnabled(false));
        disconnect(service);
        startConnecting();
        // The states are still queued: one task yields the Connecting title, and idling the rest
        // replaces it with Connected.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals("Connecting", notificationTitle(notifications));
        idle();
        assertEquals("Connected", notificationTitle(notifications));

        settings.findViewById(R.id.about_layout).performClick();
        idle();
        // The about row on the settings page must have started AboutActivity.
        AppStartTest.next(AboutActivity.class);
    }

    /**
     * Shared with ServerListScreenTest: a UserInfo with a VIP state for the yearly product and
     * auto renew on, put straight into UserSession so no purchase is needed.
     */
    static UserInfo vipUser() throws Exception {
        UserInfo user = new UserInfo();
        user.setVipInfo(AccountState.fromJson(new JSONObject().put("is_vip", true).put("sku", "vpn_sub_year1")
                .put("expire_time", 1893456000000L).put("auto_renew", true)));
        return user;
    }

    @Test
    public void theVipPageShowsPricesLaunchesPurchasesAndShowsAVipUsersPlan() throws Exception {
        VipPurchaseActivity page = openVipPage();
        assertEquals("US$4.99/month", text(page.getWindow().getDecorView(), R.id.monthly_price_tv));
        assertEquals("US$2.5/month", text(page.getWindow().getDecorView(), R.id.yearly_price_tv));
        // Nothing is held in BillingClient here; the outcome of the monthly click is checked only
        // through the fail event it logs.
        page.findViewById(R.id.monthly_item_layout).performClick();
        idle();
        assertTrue(logged("vip_page_fail_main"));

        // With userInfo replaced by a VIP user, a new page shows the plan: vpn_sub_year1 reads as
        // 12 months, and auto renew as ON.
        UserSession.userInfo = vipUser();
        page = AppStartTest.start(VipPurchaseActivity.class, new Intent(app, VipPurchaseActivity.class));
        assertEquals("12 months VIP", text(page.getWindow().getDecorView(), R.id.vip_type_tv));
        assertEquals("Ends Jan 01, 2030", text(page.getWindow().getDecorView(), R.id.end_time_tv));
        assertEquals("ON", text(page.getWindow().getDecorView(), R.id.auto_renew_status_tv));
    }

    @Test
    public void aReturnAfter30SecondsShowsTheFacebookOrAdmobFullNativePage() {
        returnAfterAWhile();
        // The return opens the full native page as a started activity; Robolectric only records
        // it, so the page is built from that intent with placement app_return.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals("app_return", intent.getStringExtra("placement_name"));
        ActivityController<FullNativeAdActivity> page = Robolectric.buildActivity(FullNativeAdActivity.class, intent).setup();
        assertEquals("Facebook ad fb_return_native_fresh", text(page.get().getWindow().getDecorView(), R.id.textViewAppName));

        // A click sends the user to the ad; the page reloads it on stop and shows a loaded ad on return.
        page.get().findViewById(R.id.textViewAction).performClick();
        page.pause().stop();
        // The first ad of the app_return list is the Facebook ad shown; stopping the page has
        // started its reload.
        BaseAd fb = AdLoader.getAdList("app_return").get(0);
        assertTrue(fb.isLoading());
        // Placeholder ads answer a load with a task posted to the main looper, so idle completes
        // the reload before the page comes back.
        idle();
        page.restart().resume();
        assertEquals("Facebook ad fb_return_native_fresh", text(page.get().getWindow().getDecorView(), R.id.textViewAppName));
        page.get().findViewById(R.id.closeTextView).performClick();
        assertTrue(page.get().isFinishing());

        // With the Facebook ad destroyed, a new page from the same intent shows the AdMob ad
        // inside admobRootView.
        fb.destroy();
        FullNativeAdActivity admob = AppStartTest.start(FullNativeAdActivity.class, intent);
        assertEquals("AdMob ad admob_return_native_mix", text(admob.findViewById(R.id.admobRootView), R.id.textViewAppName));
    }

    @Test
    public void withNoAdReadyTheVipGuideShowsAtMostOnceADay() {
        for (String placement : new String[]{"app_return", "app_return2"}) {
            // Each ad of both return placements is destroyed, so no ad is ready and the return
            // shows the VIP guide dialog instead.
            for (BaseAd ad : AdLoader.getAdList(placement)) ad.destroy();
        }
        returnAfterAWhile();
        DialogFragment guide = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("vip_guide_in_return");
        assertNotNull(guide);
        guide.getView().findViewById(R.id.vip_trial_tv).performClick();
        idle();
        // Its trial button leads to the fail event for the return, since no purchase is held.
        assertTrue(logged("vip_page_fail_return"));
        guide.getView().findViewById(R.id.close_iv).performClick();
        idle();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("vip_guide_in_return"));

        // A second return within the same test shows no guide again.
        returnAfterAWhile();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("vip_guide_in_return"));
    }

    @Test
    public void aPurchaseTheStoreHoldsIsBoughtOpensTheAppsWelcomeAndStaysVipAfterARestart() throws Exception {
        // A fixed ANDROID_ID, so both app starts give the same device; ApiServer hands a device_id
        // it has seen its same user back.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        // The store reports this held yearly purchase when asked; tearDown releases it.
        BillingClient.holdPurchase(new Purchase("vpn_sub_year1", "GPA.0003", "token-3", true));
        VipPurchaseActivity page = openVipPage();
        page.findViewById(R.id.year_item_layout).performClick();
        // The purchase and the order check cross threads and the main looper: up to 100 rounds of
        // a 50 ms sleep plus idle wait for the success event, then the assert fails on a timeout.
        for (int i = 0; i < 100 && !logged("vip_page_succ_main"); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(logged("vip_page_succ_main"));
        assertTrue(UserSession.isVip());
        assertEquals("12 months VIP", text(page.getWindow().getDecorView(), R.id.vip_type_tv));
        VipWelcomeActivity welcome = AppStartTest.start(VipWelcomeActivity.class, AppStartTest.next(VipWelcomeActivity.class));
        // Lets tasks delayed by up to 200 ms run before the header is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.vip_welcome_header_iv).getVisibility());
        welcome.findViewById(R.id.vip_welcome_enjoy_iv).performClick();
        idle();
        assertTrue(welcome.isFinishing());

        // A new process on the same device: the library's state is gone and the app starts again.
        new AppStartTest().resetLibrary();
        // With the purchase released, the store no longer reports it, so VIP after the restart can
        // only come from the server, which still holds this device's user and granted period.
        BillingClient.releasePurchases();
        ServerListScreenTest.startAgreed();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        page = openVipPage();
        assertEquals("12 months VIP", text(page.getWindow().getDecorView(), R.id.vip_type_tv));
    }
}
