/*
 * Runs activation as two requests on a background thread. request posts the device id and app type
 * to the activate URL, and the answer becomes a UserInfo. loadStatus then posts that user's id and
 * token to the status URL for its VIP state, and only after that is the user stored in UserSession
 * and status 102 broadcast. A failure at any step is logged as an event and leaves UserSession
 * unchanged, with no broadcast. request serves both steps and adds the package name, a fresh nonce
 * and its HMAC token to each call.
 */
package co.mellevel.lib.net;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import co.mellevel.lib.helper.ServerApi;
import co.mellevel.lib.helper.ServerApiFactory;
import co.mellevel.lib.model.AccountState;
import co.mellevel.lib.model.UserInfo;
import co.mellevel.lib.stat.AppConfig;
import co.mellevel.lib.utils.AppUtils;
import co.mellevel.lib.utils.EventLogger;
import co.mellevel.lib.utils.IntentActions;
import co.mellevel.lib.utils.ServerListManager;
import co.mellevel.lib.utils.UserSession;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

/**
 * Activates this device with the API server, keeps the user in UserSession, loads the user's VIP
 * state from the status path and broadcasts status 102.
 */
public class ActivateTask implements Runnable {
    private final Context context;

    public ActivateTask(Context context) {
        // The application context is kept so the task does not hold on to the caller's activity.
        this.context = context.getApplicationContext();
    }

    /**
     * The context is not used; the answer depends only on whether UserSession holds a user in this
     * process.
     */
    public static boolean needActivate(Context context) {
        return UserSession.userInfo == null;
    }

    @Override
    public void run() {
        try {
            ServerApi api = ServerApiFactory.createApi();
            JSONObject params = new JSONObject();
            params.put("device_id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
            params.put("app_type", AppConfig.getInstance().getAppType());
            UserInfo user = api.parseUserInfo(request(context, ServerListManager.getUrl(ServerListManager.ServerListKey.ACTIVATE), params));
            // The status is loaded before the user is published, so this path does not store a
            // user without its VIP state.
            loadStatus(context, user);
            UserSession.userInfo = user;
            context.sendBroadcast(new Intent(IntentActions.getActivateAction()).putExtra("status", 102));
        } catch (Exception e) {
            // Catches every exception, including HTTP, auth and JSON errors, so the pool thread
            // does not die. The reason is String.valueOf of the exception.
            EventLogger.logEvent(context, "vpn_2_activate_error", "reason", String.valueOf(e), 0);
        }
    }

    /**
     * Reads the user's VIP state from the status path into its vip info.
     */
    public static void loadStatus(Context context, UserInfo user) throws Exception {
        JSONObject params = new JSONObject();
        params.put("user_id", user.userId);
        params.put("token", user.token);
        // The vip info is replaced only when the request and the parse succeed; on an exception
        // the old state stays.
        user.setVipInfo(AccountState.fromJson(request(context, ServerListManager.getUrl(ServerListManager.ServerListKey.STATUS), params)));
    }

    /**
     * POSTs the params, with the package, a nonce and its token, to the API server's url.
     */
    public static JSONObject request(Context context, String url, JSONObject params) throws Exception {
        // The nonce is from 0 to 9999999 and goes both into the body and into the signed
        // X-Auth-Token, so each call sends a fresh matching pair. The caller's params object is
        // changed in place.
        String nonce = String.valueOf(new Random().nextInt(10000000));
        params.put("app_package_name", context.getPackageName());
        params.put("nonce", nonce);
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Auth-Token", AppUtils.getAuthToken(context, nonce));
        headers.put("Accept-Encoding", "gzip");
        // An answer that is not a JSON object throws JSONException from here.
        return new JSONObject(HttpClient.getInstance().post(url, headers, params));
    }
}
