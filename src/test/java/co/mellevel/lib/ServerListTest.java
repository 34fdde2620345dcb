/*
 * Runs VpnAgent's server-list fetch against a local ApiServer loaded from the default data file.
 * It checks the server counts by type, the status values, the cache file and the step broadcast.
 * Each test starts a server on a fixed port, calls prepare or starts a ServerFetchThread, and
 * waits in awaitFetch for the thread to end and for main-thread posts to run. setUp clears the
 * user session and then initialises AppConfig and VpnAgent. tearDown stops whatever server the
 * test last left in the field.
 */
package co.mellevel.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import apiserver.ApiServer;
import co.mellevel.lib.net.ServerFetchThread;
import co.mellevel.lib.stat.AppConfig;
import co.mellevel.lib.utils.AppUtils;
import co.mellevel.lib.utils.FileUtils;
import co.mellevel.lib.utils.IntentActions;
import co.mellevel.lib.utils.StatusManager;
import co.mellevel.lib.utils.UserSession;

import java.io.File;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The server list fetched from the API server stand-in, as the app starts it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ServerListTest {
    /**
     * The Robolectric application; its recorded broadcasts are read through shadowOf.
     */
    private Application app;
    /**
     * Set by each test, so tearDown stops the last server started.
     */
    private ApiServer server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Each test starts with no user session.
        UserSession.userInfo = null;
        AppConfig.init(app);
        VpnAgent.init(app);
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    /**
     * A null authKey keeps the data file's own auth_key; any other value replaces it before the
     * server starts.
     */
    public static ApiServer startServer(String authKey, int port) throws Exception {
        JSONObject data = ApiServer.loadData(new File(ApiServer.DEFAULT_DATA));
        if (authKey != null) data.put("auth_key", authKey);
        ApiServer server = new ApiServer(data);
        server.start(port);
        return server;
    }

    public static void awaitFetch() throws InterruptedException {
        // Polls at most 200 times at 50 ms each, about 10 seconds, and stops as soon as no fetch
        // is running.
        for (int i = 0; i < 200 && ServerFetchThread.isRunning(); i++) Thread.sleep(50);
        // Fails if the fetch is still running after the wait.
        assertFalse(ServerFetchThread.isRunning());
        // Runs the work the fetch posted to the main looper, so the assertions below see its
        // results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void prepareFetchesTheListByTypeAndBroadcastsStep104() throws Exception {
        // Serves on port 8790 with the data file's own key.
        server = startServer(null, 8790);
        VpnAgent.getInstance().prepare();
        awaitFetch();

        VpnAgent agent = VpnAgent.getInstance();
        // Expected counts from the default data: 3 free, 3 VIP and 2 ext servers.
        assertEquals(3, agent.getFreeServers(true).size());
        assertEquals(3, agent.getVipServers(true).size());
        assertEquals(2, agent.getExtServers(true).size());
        assertEquals("World Cup", StatusManager.getInstance().getFestivalName());
        assertEquals(AppUtils.getVersionCode(app), StatusManager.getInstance().getVersion());
        // The fetched list is written to server_list_opt.json in the cache; the check looks for
        // one host from the data.
        assertTrue(FileUtils.readString(AppUtils.getCacheFile(app, "server_list_opt.json"), "UTF-8").contains("us-la.vip.vpn.test"));
        // The first broadcast the app sent is the step broadcast, with step 104.
        Intent step = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(IntentActions.getStepAction(), step.getAction());
        assertEquals(104, step.getIntExtra("step", 0));

        // The next start reads the cache and fetches nothing.
        server.stop();
        // The server is stopped before VpnAgent is initialised again, so the 3 VIP servers below
        // can only come from the cache file written above.
        VpnAgent.init(app);
        VpnAgent.getInstance().prepare();
        assertFalse(ServerFetchThread.isRunning());
        assertEquals(3, VpnAgent.getInstance().getVipServers(false).size());
    }

    @Test
    public void refusedTokenEmptiesTheList() throws Exception {
        server = startServer(null, 8790);
        VpnAgent.getInstance().prepare();
        awaitFetch();
        // A first good fetch fills the list and the cache before the refused one.
        server.stop();

        // The same port now serves data with a different auth_key.
        server = startServer("another-key", 8790);
        VpnAgent.getInstance().prepareServerRefresh();
        // Started directly with force refresh set, rather than through prepare, which fetches
        // nothing when a cache exists, as the first test shows.
        new ServerFetchThread(app).setForceRefresh(true).start();
        awaitFetch();

        // After the refused fetch, the servers in memory, the festival name and the cache file are
        // all emptied; the cache holds an empty servers array.
        assertFalse(VpnAgent.getInstance().hasServers());
        assertEquals(null, StatusManager.getInstance().getFestivalName());
        assertEquals("{\"servers\":[]}", FileUtils.readString(AppUtils.getCacheFile(app, "server_list_opt.json"), "UTF-8"));
    }

    @Test
    public void deadFirstHostRotatesToTheNext() throws Exception {
        // Only port 8791 is served here, unlike the other tests; the fetch still yields the 3 free
        // servers.
        server = startServer(null, 8791);
        VpnAgent.getInstance().prepare();
        awaitFetch();

        assertEquals(3, VpnAgent.getInstance().getFreeServers(false).size());
    }
}
