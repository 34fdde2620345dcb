/*
 * Builds API URLs by joining a host from the api_hosts array with a path from the app type's
 * ServerApi. init must run first, because hosts is null until then. Two indexes walk the same host
 * list independently, and each wraps to the first host after the last. The retry limits equal the
 * host count, so that many retries, switching after each one, visit every host once.
 */
package co.mellevel.lib.utils;

import android.content.Context;

import co.mellevel.lib.helper.AppTypeNotFoundException;
import co.mellevel.lib.helper.ServerApi;
import co.mellevel.lib.helper.ServerApiFactory;
import co.mellevel.lib.vpnsdk.R;

import java.util.Arrays;
import java.util.List;

/**
 * The API server's hosts (the "api_hosts" setting), tried in turn, and the URLs of the app type's
 * paths on the current one. Anonymous and logged-in requests rotate separately.
 */
public class ServerListManager {

    public enum ServerListKey {
        SERVERS_LIST_OPT, ACTIVATE, STATUS;

        /**
         * The path is looked up on every call. When the app type has no ServerApi it falls back to
         * "/", so getUrl returns the host plus "/" instead of throwing.
         */
        String getPath() {
            try {
                ServerApi api = ServerApiFactory.createApi();
                switch (this) {
                    case ACTIVATE:
                        return api.getActivatePath();
                    case STATUS:
                        return api.getStatusPath();
                    // SERVERS_LIST_OPT reaches this branch.
                    default:
                        return api.getServersListPath();
                }
            } catch (AppTypeNotFoundException e) {
                return "/";
            }
        }
    }

    private static List<String> hosts;
    private static int hostIndex;
    private static int userHostIndex;

    public static void init(Context context) {
        // The array needs at least one host; with none, getBaseUrl throws
        // IndexOutOfBoundsException and switchHost divides by zero.
        hosts = Arrays.asList(context.getResources().getStringArray(R.array.api_hosts));
        resetHosts();
    }

    /**
     * Starts both rotations again at the first host.
     */
    public static void resetHosts() {
        hostIndex = 0;
        userHostIndex = 0;
    }

    public static String getBaseUrl() {
        return hosts.get(hostIndex);
    }

    public static String getUrl(ServerListKey key) {
        return getBaseUrl() + key.getPath();
    }

    public static String getUserUrl(ServerListKey key) {
        return hosts.get(userHostIndex) + key.getPath();
    }

    public static void switchHost() {
        // Example with three hosts: the index goes 0, 1, 2 and then back to 0.
        hostIndex = (hostIndex + 1) % hosts.size();
    }

    public static void switchUserHost() {
        userHostIndex = (userHostIndex + 1) % hosts.size();
    }

    public static int getMaxRetries() {
        return hosts.size();
    }

    /**
     * Both rotations use the same list, so both limits are always equal.
     */
    public static int getMaxUserRetries() {
        return hosts.size();
    }
}
