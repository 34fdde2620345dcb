/*
 * Keeps one process-wide agent that sorts the VPN servers into free, VIP and extra lists, starts
 * and stops OpenVpnService, and carries a connection state code that other code sets. init has to
 * run first: it builds the instance on the application context and initialises StatusManager and
 * ServerListManager, which prepare and setServerList use. prepare fills the lists from the cached
 * file and may start a ServerFetchThread. setServerList, hasServers and ordered synchronize on the
 * agent, so reading a list never overlaps a rebuild. connect gets its params from the ServerApi
 * that ServerApiFactory picks.
 */
package co.mellevel.lib;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import co.mellevel.lib.helper.AppTypeNotFoundException;
import co.mellevel.lib.helper.NotificationHelper;
import co.mellevel.lib.helper.ServerApi;
import co.mellevel.lib.helper.ServerApiFactory;
import co.mellevel.lib.model.ServerInfo;
import co.mellevel.lib.model.ServerType;
import co.mellevel.lib.model.UserInfo;
import co.mellevel.lib.net.ServerFetchThread;
import co.mellevel.lib.openvpn.OpenVpnService;
import co.mellevel.lib.utils.AppUtils;
import co.mellevel.lib.utils.FileUtils;
import co.mellevel.lib.utils.ServerListManager;
import co.mellevel.lib.utils.StatusManager;
import co.mellevel.lib.utils.UserSession;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The VPN facade: the server lists, the connection and its state (NotificationHelper's codes).
 */
public class VpnAgent {
    /**
     * Null until init runs, so getInstance returns null before then.
     */
    private static VpnAgent instance;
    private final Context context;
    private final List<VpnServer> freeServers = new ArrayList<>();
    private final List<VpnServer> vipServers = new ArrayList<>();
    private final List<VpnServer> extServers = new ArrayList<>();
    private PendingIntent notificationIntent;
    private String appName;
    /**
     * Volatile because the code is set and read from different threads; 0 at start, and
     * isConnected treats 8 as connected.
     */
    private volatile int state = 0;

    private VpnAgent(Context context) {
        this.context = context;
    }

    public static void init(Context context) {
        // Holding the application context keeps the agent from pinning an activity for the life of
        // the process.
        instance = new VpnAgent(context.getApplicationContext());
        StatusManager.init(context);
        ServerListManager.init(context);
        // getLaunchIntentForPackage gives null when the package has no launcher activity; the
        // getComponent call then throws, and the catch below only logs it.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        try {
            NotificationHelper.setNotificationTarget(Class.forName(launch.getComponent().getClassName()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static VpnAgent getInstance() {
        return instance;
    }

    /**
     * Loads the cached server list, then fetches it when there is none or the app version changed.
     */
    public void prepare() {
        try {
            // A null read means there is no cache and the lists stay as they are; bad JSON or a
            // missing app type is only logged.
            String cached = FileUtils.readString(AppUtils.getCacheFile(context,
                    ServerApiFactory.createApi().getServerListFileName()), "UTF-8");
            if (cached != null) setServerList(new JSONObject(cached));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Compares the stored version with the installed version code, so an update forces a fetch
        // even when cached servers exist.
        boolean versionChanged = StatusManager.getInstance().getVersion() != AppUtils.getVersionCode(context);
        if (!hasServers() || versionChanged) {
            new ServerFetchThread(context).setForceRefresh(versionChanged).start();
        }
    }

    /**
     * A refresh starts again at the first API host.
     */
    public void prepareServerRefresh() {
        ServerListManager.resetHosts();
    }

    /**
     * Splits the API server's answer into the free, VIP and festival lists and keeps the festival
     * name; an empty answer empties them.
     */
    public synchronized void setServerList(JSONObject json) {
        // Clearing before parsing means an answer without "servers" leaves all three lists empty.
        freeServers.clear();
        vipServers.clear();
        extServers.clear();
        JSONArray array = json.optJSONArray("servers");
        for (int i = 0; array != null && i < array.length(); i++) {
            VpnServer server = new VpnServer();
            server.readJson(array.optJSONObject(i));
            // Both VIP and EXT servers are flagged as VIP.
            server.setVip(server.type != ServerType.FREE);
            if (server.type == ServerType.VIP) {
                vipServers.add(server);
            } else if (server.type == ServerType.EXT) {
                extServers.add(server);
            } else {
                // Any type other than VIP or EXT, FREE included, ends up in the free list.
                freeServers.add(server);
            }
        }
        // Null when the answer has no "festival" key.
        StatusManager.getInstance().setFestivalName(json.optString("festival", null));
    }

    public synchronized boolean hasServers() {
        return !freeServers.isEmpty() || !vipServers.isEmpty() || !extServers.isEmpty();
    }

    public List<VpnServer> getFreeServers(boolean shuffle) {
        return ordered(freeServers, shuffle);
    }

    public List<VpnServer> getVipServers(boolean shuffle) {
        return ordered(vipServers, shuffle);
    }

    public List<VpnServer> getExtServers(boolean shuffle) {
        return ordered(extServers, shuffle);
    }

    /**
     * A copy of the list, put in the app type's order when shuffle is set.
     */
    private synchronized List<VpnServer> ordered(List<VpnServer> servers, boolean shuffle) {
        // The copy is made under the lock, so callers never hold or change the stored lists.
        List<ServerInfo> list = new ArrayList<ServerInfo>(servers);
        if (shuffle) {
            try {
                list = ServerApiFactory.createApi().shuffleServers(list);
            } catch (AppTypeNotFoundException e) {
                // Without an app type the copy is returned in its stored order.
                e.printStackTrace();
            }
        }
        List<VpnServer> result = new ArrayList<>();
        for (ServerInfo server : list) {
            // The cast relies on shuffleServers returning the VpnServer objects it was given.
            result.add((VpnServer) server);
        }
        return result;
    }

    /**
     * Starts OpenVpnService with the app type's connect params for the server's first endpoint.
     */
    public void connect(VpnServer server) {
        try {
            ServerApi api = ServerApiFactory.createApi();
            // With no logged-in user an empty UserInfo is passed.
            UserInfo user = UserSession.userInfo != null ? UserSession.userInfo : new UserInfo();
            JSONObject params = api.buildConnectParams(context, user, server, 0);
            // The params travel to the service as a JSON string in the "params" extra.
            context.startService(new Intent(context, OpenVpnService.class)
                    .setAction(OpenVpnService.ACTION_CONNECT).putExtra("params", params.toString()));
        } catch (AppTypeNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void disconnect() {
        // Only stops the service; state changes only through setState.
        context.stopService(new Intent(context, OpenVpnService.class));
    }

    public boolean isConnected() {
        return state == 8;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public PendingIntent getNotificationIntent() {
        return notificationIntent;
    }

    public void setNotificationIntent(PendingIntent notificationIntent) {
        this.notificationIntent = notificationIntent;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }
}
