/*
 * Robolectric tests of ServerListActivityNew as the main screen opens it: tabs built from the
 * fetched list, a server picked by a free or a VIP user, a purchase held in BillingClient, and
 * refreshing an empty list. setUp resets library state, starts an ApiServer on port 8790, starts
 * the app with consent, waits for the fetch and builds MainActivity. It then taps the servers
 * button and starts the list from the recorded intent. refetch puts a server with other data on
 * the same port and forces a new fetch, so a test can change what the app receives. The main
 * looper runs posted work only when a test idles it.
 */
package free.vpn.unblock.proxy.vpn.master.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import apiserver.ApiServer;
import co.mellevel.lib.ServerListTest;
import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.VpnServer;
import co.mellevel.lib.model.ServerType;
import co.mellevel.lib.net.ServerFetchThread;
import co.mellevel.lib.utils.UserSession;
import co.mellevel.lib.vip.billing.BillingAgent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import free.vpn.unblock.proxy.vpn.master.pro.activity.MainActivity;
import free.vpn.unblock.proxy.vpn.master.pro.activity.ServerListActivityNew;
import free.vpn.unblock.proxy.vpn.master.pro.activity.VipPurchaseActivity;
import free.vpn.unblock.proxy.vpn.master.pro.activity.VipWelcomeActivity;
import free.vpn.unblock.proxy.vpn.master.pro.core.AppContext;
import free.vpn.unblock.proxy.vpn.master.pro.core.AppState;
import free.vpn.unblock.proxy.vpn.master.pro.util.PrefUtils;

import java.io.File;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The server list screen, opened from the main screen, its tabs and refreshes.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerListScreenTest {
    /**
     * Replaced by refetch and by the empty-list test; tearDown stops whichever instance is
     * current.
     */
    private ApiServer server;
    private MainActivity main;
    private ServerListActivityNew list;

    /**
     * A later start of the app: consent given, so the SDKs start with the application.
     */
    static AppContext startAgreed() {
        AppContext app = (AppContext) RuntimeEnvironment.getApplication();
        // Consent is stored before initSdks runs; MainScreenTest starts the app through this
        // method too.
        PrefUtils.putBoolean(app, "agree_privacy", true);
        app.initSdks();
        return app;
    }

    @Before
    public void setUp() throws Exception {
        new AppStartTest().resetLibrary();
        server = ServerListTest.startServer(null, 8790);
        startAgreed();
        ServerListTest.awaitFetch();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.servers_tv).performClick();
        list = AppStartTest.start(ServerListActivityNew.class, AppStartTest.next(ServerListActivityNew.class));
        // Lets tasks delayed up to 100 ms after the list starts run before any test reads the
        // tabs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private TabLayout tabs() {
        return list.findViewById(R.id.layout_tab);
    }

    private View page() {
        ViewPager pager = list.findViewById(R.id.view_pager);
        // Asks the pager's adapter for the current item's fragment on each call, so the view
        // returned follows setCurrentItem and refetches.
        return ((android.support.v4.app.Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
    }

    private static JSONObject data() throws Exception {
        // Read from the file on every call, so a test can change its copy without affecting later
        // ones.
        return ApiServer.loadData(new File(ApiServer.DEFAULT_DATA));
    }

    private void refetch(JSONObject data) throws Exception {
        // The app's requests go to port 8790, so the old server must stop before a new one can
        // take the port.
        server.stop();
        server = new ApiServer(data);
        server.start(8790);
        // A forced fetch from the main screen, awaited before the test checks the tabs.
        new ServerFetchThread(main).setForceRefresh(true).start();
        ServerListTest.awaitFetch();
    }

    @Test
    public void tabsComeFromTheServerListAndAVipPickIsSoldToAFreeUserAndConnectedForAVipUser() throws Exception {
        // The default data gives three tabs: the festival tab first, whose custom view holds its
        // name, then Fast.
        assertEquals(3, tabs().getTabCount());
        assertEquals("World Cup", ((TextView) tabs().getTabAt(0).getCustomView()).getText().toString());
        assertEquals("Fast", tabs().getTabAt(1).getText().toString());

        ((ViewPager) list.findViewById(R.id.view_pager)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rows = page().findViewById(R.id.rv_server);
        assertEquals(4, rows.getAdapter().getItemCount());
        // Measuring and laying out the RecyclerView at 1080×1920 creates its view holders, which
        // findViewHolderForAdapterPosition needs.
        rows.measure(0, 0);
        rows.layout(0, 0, 1080, 1920);
        // Try free marks a VIP trial before any server is picked: the trial server type and the
        // one-month trial sku are set.
        page().findViewById(R.id.server_try_free_tv).performClick();
        assertEquals(ServerType.VIP, AppState.trialServerType);
        assertEquals("vpn_sub_1month_trial", BillingAgent.vipType);
        // Preferred first: the VIP server in the user's country.
        TextView first = (TextView) rows.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Los Angeles, US", first.getText().toString());
        first.performClick();

        Intent result = shadowOf(list).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        assertEquals("us-la.vip.vpn.test", ((VpnServer) result.getSerializableExtra("select_node")).host);
        // Robolectric doesn't deliver results by itself: the main screen's request is taken from
        // its started activities and the list's result is handed back by hand.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, result);
        // For a free user the VIP pick opens the purchase page with from=server; no service starts
        // and the server label keeps the no-server text.
        assertEquals("server", AppStartTest.next(VipPurchaseActivity.class).getStringExtra("from"));
        assertNull(shadowOf(main.getApplication()).getNextStartedService());
        assertEquals(main.getString(R.string.main_no_server), ((TextView) main.findViewById(R.id.server_tv)).getText().toString());

        UserSession.userInfo = MainScreenTest.vipUser();
        // The same result again, now with a VIP user in UserSession, starts the VPN service; its
        // params extra is JSON holding the picked host.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, result);
        Intent connect = shadowOf(main.getApplication()).getNextStartedService();
        assertEquals("us-la.vip.vpn.test", new JSONObject(connect.getStringExtra("params")).getString("host"));
        assertEquals("Los Angeles, US", ((TextView) main.findViewById(R.id.server_tv)).getText().toString());
    }

    @Test
    public void aPurchaseTheStoreHoldsTurnsTheUserVipWhenTheListOpens() throws Exception {
        BillingClient.holdPurchase(new Purchase("vpn_sub_month1", "GPA.0002", "token-2", false));
        // Runs the delayed work once the list is open, then waits up to 100 sleeps of 50 ms for
        // the user to turn VIP; the loop ends either way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (int i = 0; i < 100 && !UserSession.isVip(); i++) Thread.sleep(50);
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        // This class's tearDown doesn't release purchases, so the test does it before its asserts,
        // which could otherwise stop it first.
        BillingClient.releasePurchases();

        assertEquals("vpn_sub_month1", UserSession.userInfo.getVipInfo().getSku());
        // A VIP user no longer sees try free, and the list opens the VIP welcome page.
        assertEquals(View.INVISIBLE, list.findViewById(R.id.server_try_free_tv).getVisibility());
        assertEquals(VipWelcomeActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void step104AddsOrRemovesTheFestivalTab() throws Exception {
        JSONObject noFestival = data();
        // Without a festival entry ApiServer sends no festival name and no ext servers, so two
        // tabs remain and Fast comes first.
        noFestival.remove("festival");
        refetch(noFestival);
        assertEquals(2, tabs().getTabCount());
        assertEquals("Fast", tabs().getTabAt(0).getText().toString());

        // The full data brings the festival tab back at position 0.
        refetch(data());
        assertEquals(3, tabs().getTabCount());
        assertNotNull(tabs().getTabAt(0).getCustomView());
    }

    @Test
    public void anEmptyListRetriesAndARefreshIsBlockedWithoutNetworkOrAskedWhileConnected() throws Exception {
        // Only the server's auth_key changes, so the app's X-Auth-Token no longer matches;
        // ApiServer answers every request 403 and the list stays empty.
        refetch(data().put("auth_key", "another-key"));
        View empty = page().findViewById(R.id.layout_server_empty);
        assertEquals(View.VISIBLE, empty.getVisibility());

        // With the agent's state set to 8, a refresh first asks in a dialog to disconnect; the
        // state goes back to 0 before the next step.
        VpnAgent.getInstance().setState(8);
        empty.performClick();
        TextView question = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(list.getString(R.string.network_disconnect_to_refresh), question.getText().toString());
        VpnAgent.getInstance().setState(0);

        ConnectivityManager cm = (ConnectivityManager) list.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network the refresh is refused with a toast; the saved network info is
        // put back afterwards.
        shadowOf(cm).setActiveNetworkInfo(null);
        empty.performClick();
        assertEquals(list.getString(R.string.error_tips_server_invalid), ShadowToast.getTextOfLatestToast());
        shadowOf(cm).setActiveNetworkInfo(network);

        // A server with the right key on the same port; a click now refetches and the empty view
        // is gone.
        server.stop();
        server = new ApiServer(data());
        server.start(8790);
        empty.performClick();
        ServerListTest.awaitFetch();
        assertEquals(View.GONE, page().findViewById(R.id.layout_server_empty).getVisibility());
    }
}
