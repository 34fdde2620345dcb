/*
 * Drives the library's connect and disconnect through VpnAgent and an OpenVpnService built by
 * Robolectric, then checks the agent's connected flag and the notification the service posts.
 * setUp returns the agent to state 0 before each test. connect() builds a server from JSON and
 * asks the agent to connect. It then takes the service intent the agent started and runs create
 * and startCommand on that service, so both tests begin from a running service. Idling the main
 * looper lets work queued there run before the state is read.
 */
package co.mellevel.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import co.mellevel.lib.openvpn.OpenVpnService;
import co.mellevel.lib.stat.AppConfig;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/**
 * Library side: connect and disconnect move the state and its notification.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VpnStateTest {
    private Application app;
    private NotificationManager notificationManager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppConfig.init(app);
        VpnAgent.init(app);
        // State 0 is the code ServerApiRulesTest expects NotificationHelper to name Disconnected,
        // so each test starts disconnected whatever an earlier test left on the agent.
        VpnAgent.getInstance().setState(0);
        notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private ServiceController<OpenVpnService> connect() throws Exception {
        VpnServer server = new VpnServer();
        // One host and a single udp endpoint; the host is the value looked for in the started
        // intent's params extra below.
        server.readJson(new JSONObject("{\"host\":\"us-ny.free.vpn.test\",\"endpoints\":[{\"protocol\":\"udp\",\"port\":1194}]}"));
        VpnAgent.getInstance().connect(server);
        // connect hands the server to the service through a started intent whose "params" extra is
        // a JSON string carrying the host.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("us-ny.free.vpn.test", new JSONObject(started.getStringExtra("params")).getString("host"));
        // Robolectric does not run started services by itself, so the service is built from that
        // same intent and given create, then startCommand with flags 0 and startId 1.
        return Robolectric.buildService(OpenVpnService.class, started).create().startCommand(0, 1);
    }

    private String notificationTitle() {
        // Reads only the first posted notification; with none posted, get(0) throws
        // IndexOutOfBoundsException.
        Notification notification = shadowOf(notificationManager).getAllNotifications().get(0);
        return notification.extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void connectShowsEachStateAndDisconnectRemovesTheNotification() throws Exception {
        ServiceController<OpenVpnService> controller = connect();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(VpnAgent.getInstance().isConnected());
        assertEquals("Connected", notificationTitle());
        // The notification has no channel, which Android 8+ takes only from an app targeting 25 or lower.
        assertNull(shadowOf(notificationManager).getAllNotifications().get(0).getChannelId());
        assertTrue(app.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.O);

        // disconnect must ask the system to stop OpenVpnService. The controller is then destroyed
        // by hand, and only after destroy are the disconnected state and the empty notification
        // list checked.
        VpnAgent.getInstance().disconnect();
        assertEquals(OpenVpnService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        controller.destroy();
        assertFalse(VpnAgent.getInstance().isConnected());
        assertEquals(0, shadowOf(notificationManager).size());
    }

    @Test
    public void hiddenNotificationIsRemovedAndNotShownAgain() throws Exception {
        ServiceController<OpenVpnService> controller = connect();
        // Hiding removes the posted notification at once.
        OpenVpnService.setNotificationVisible(app, false);
        assertEquals(0, shadowOf(notificationManager).size());

        // In the first test, this idle is what brings up the Connected notification. Here the
        // state still becomes connected, but nothing is posted again.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(VpnAgent.getInstance().isConnected());
        assertEquals(0, shadowOf(notificationManager).size());
        controller.destroy();
    }
}
