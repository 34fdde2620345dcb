/*
 * Runs one server list fetch on its own thread and always signals its end. The static running flag
 * is raised in start, before the thread runs, and cleared in finally, so isRunning reports a fetch
 * in progress across all instances. Step 104 is broadcast whether the fetch ran, was skipped,
 * returned null or failed. A null answer leaves VpnAgent's list untouched.
 */
package co.mellevel.lib.net;

import android.content.Context;
import android.content.Intent;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.helper.AppTypeNotFoundException;
import co.mellevel.lib.helper.ServerApi;
import co.mellevel.lib.helper.ServerApiFactory;
import co.mellevel.lib.utils.EventLogger;
import co.mellevel.lib.utils.IntentActions;
import co.mellevel.lib.utils.ServerListManager;

import org.json.JSONObject;

/**
 * Fetches the server list with the app type's ServerApi, hands it to VpnAgent and broadcasts step
 * 104 when done. Without forceRefresh it fetches only while VpnAgent has no servers.
 */
public class ServerFetchThread extends Thread {
    /**
     * The flag is static and volatile because it is shared by every instance and read from other
     * threads.
     */
    private static volatile boolean running = false;
    private final Context context;
    private boolean forceRefresh = false;

    public ServerFetchThread(Context context) {
        this.context = context.getApplicationContext();
    }

    public static boolean isRunning() {
        return running;
    }

    /**
     * Returns this so the call can be chained before start.
     */
    public ServerFetchThread setForceRefresh(boolean forceRefresh) {
        this.forceRefresh = forceRefresh;
        return this;
    }

    @Override
    public void start() {
        // The flag is set before super.start so that isRunning is already true when start returns.
        running = true;
        super.start();
    }

    @Override
    public void run() {
        try {
            if (forceRefresh || !VpnAgent.getInstance().hasServers()) {
                ServerApi api = ServerApiFactory.createApi();
                long time = System.currentTimeMillis();
                JSONObject json = api.fetchServerList(context,
                        ServerListManager.getUrl(ServerListManager.ServerListKey.SERVERS_LIST_OPT), time);
                if (json != null) {
                    VpnAgent.getInstance().setServerList(json);
                }
            }
        } catch (AppTypeNotFoundException e) {
            // Other exceptions are not caught here, but they still pass through finally, so the
            // flag is cleared and 104 is sent.
            EventLogger.logEvent(context, "vpn_2_get_server_list_error", "reason", e.getMessage(), 0);
        } finally {
            running = false;
            context.sendBroadcast(new Intent(IntentActions.getStepAction()).putExtra("step", 104));
        }
    }
}
