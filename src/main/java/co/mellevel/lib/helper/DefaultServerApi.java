/*
 * Base server API. It fetches the server list with host failover, builds the JSON sent when
 * connecting, weights and shuffles servers, and judges account validity from time fields.
 * fetchServerList drives requestServers, which signs a GET request with a nonce-derived token,
 * caches the parsed reply to a file and records the app version. A null result makes the caller
 * switch host and retry, while an auth failure returns an empty object, which stops the retries.
 * Path getters and the isMtuTest and isSortEnabled flags are hooks that subclasses override.
 */
package co.mellevel.lib.helper;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import co.mellevel.lib.model.AccountState;
import co.mellevel.lib.model.AuthException;
import co.mellevel.lib.model.ServerEndpoint;
import co.mellevel.lib.model.ServerInfo;
import co.mellevel.lib.model.UserInfo;
import co.mellevel.lib.net.HttpClient;
import co.mellevel.lib.stat.EventTracker;
import co.mellevel.lib.utils.AppUtils;
import co.mellevel.lib.utils.EventLogger;
import co.mellevel.lib.utils.FileUtils;
import co.mellevel.lib.utils.ServerListManager;
import co.mellevel.lib.utils.StatusManager;
import co.mellevel.lib.utils.UserSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class DefaultServerApi implements ServerApi {

    /**
     * Error count at which calcWeight's error factor reaches zero; it is public and static, so
     * changing it affects every instance.
     */
    public static int maxPenalty = 500;

    @Override
    public JSONObject fetchServerList(Context context, String originUrl, long time) {
        String url = originUrl;
        JSONObject response;
        // Counts failed attempts; with a retry limit of 3 the loop makes three requests (the first
        // plus two after switching host) before giving up with null.
        int host_idx = 0;
        do {
            response = requestServers(context, url, time);
            if (null == response) {
                host_idx++;
                // Login state is checked after each failure, so the user host list and its retry
                // limit are used while a session exists, otherwise the general list.
                if (UserSession.isLoggedIn()) {
                    if (host_idx >= ServerListManager.getMaxUserRetries()) {
                        break;
                    }

                    ServerListManager.switchUserHost();
                    url = ServerListManager.getUserUrl(ServerListManager.ServerListKey.SERVERS_LIST_OPT);
                } else {
                    if (host_idx >= ServerListManager.getMaxRetries()) {
                        break;
                    }

                    ServerListManager.switchHost();
                    url = ServerListManager.getUrl(ServerListManager.ServerListKey.SERVERS_LIST_OPT);
                }
            }
        } while (response == null);

        return response;
    }

    /**
     * @param context 用于上下文
     * @param url     用于访问的接口地址
     * @param time    上报事件时附带的数值
     * @return 出现错误时返回 null
     */
    public JSONObject requestServers(Context context, String url, long time) {
        // The nonce is sent both as a query parameter and as input to the auth token, so each
        // request carries a newly drawn pair.
        try {
            String nonce = String.valueOf(new Random().nextInt(10000000));
            String country = AppUtils.getCountryCode(context);

            //拼接URL
            Uri.Builder uriBuilder = Uri.parse(url).buildUpon();
            uriBuilder.appendQueryParameter("app_package_name", context.getPackageName());
            uriBuilder.appendQueryParameter("app_ver_code", String.valueOf(AppUtils.getVersionCode(context)));
            uriBuilder.appendQueryParameter("app_ver_name", AppUtils.getVersionName(context));
            uriBuilder.appendQueryParameter("nonce", nonce);
            // Always false in this class, so the MTU flags are added only by subclasses that
            // override isMtuTest.
            if (isMtuTest()) {
                uriBuilder.appendQueryParameter("is_mtu_test", "true");
                uriBuilder.appendQueryParameter("is_mtu_all", "true");
            }
            if (country != null && country.length() == 2) {
                uriBuilder.appendQueryParameter("country", country);
            } else {
                uriBuilder.appendQueryParameter("country", "default");
            }

            String serverUrl = uriBuilder.build().toString();

            //加密
            String encrypt = AppUtils.getAuthToken(context, nonce);
            if ("-".equals(encrypt)) return null;
            Map<String, String> headers = new HashMap<>();
            headers.put("X-Auth-Token", encrypt);
            headers.put("Accept-Encoding", "gzip");
            String result = HttpClient.getInstance().get(serverUrl, headers);
            // An empty or null body counts as failure, so the caller moves on to another host.
            if (TextUtils.isEmpty(result)) return null;

            //解析返回 JSON
            JSONObject response = new JSONObject(result);

            //保存服务器列表
            FileUtils.writeString(AppUtils.getCacheFile(context, getServerListFileName()), response.toString(), "UTF-8");
            // The version is recorded only after a successful parse.
            StatusManager.getInstance().updateVersion(AppUtils.getVersionCode(context));
            return response;
        } catch (AuthException e) {
            //特殊对待 AuthException：赋空值到本地数据，但是返回 obj 让调用方获知 AuthException 已出现
            EventLogger.logEvent(context, "vpn_2_get_server_list_error",
                    "reason", "Auth Exception", time);
            //保存服务器列表
            AppUtils.saveServerList(context, new ArrayList<ServerInfo>());
            // A non-null empty object ends fetchServerList's retry loop, so no other host is tried
            // after an auth error.
            return new JSONObject();
        } catch (Throwable e) {
            e.printStackTrace();
            Map<String, String> params = new HashMap<>();
            params.put("exception", e.getMessage());
            params.put("country", AppUtils.getUserCountry(context));
            params.put("url", ServerListManager.getUrl(ServerListManager.ServerListKey.SERVERS_LIST_OPT));
            EventTracker.logEvent(context, "vpn_x_server_api_exception", params);
            return null;
        }
    }

    /**
     * Strict parsing: any missing or mistyped field throws JSONException instead of falling back
     * to a default.
     */
    @Override
    public UserInfo parseUserInfo(JSONObject json) throws JSONException {
        UserInfo userInfo = new UserInfo();
        userInfo.uid = json.getInt("uid");
        userInfo.token = json.getString("token");
        userInfo.activatedAt = json.getString("activated_at");
        userInfo.userId = json.getInt("user_id");
        return userInfo;
    }

    @Override
    public int calcWeight(int errCount, int originValue) {
        // For a fixed originValue the result grows with errCount. With originValue 200, errCount 0
        // gives r = 1 and w = 600, returning 2400. errCount 250 gives r = 0.5 and w = 300,
        // returning 2700. errCount 500 or more gives r = 0 and w = 200, returning 2800. Any w of
        // 3000 or more returns 1, and a non-positive originValue returns 0.
        if (originValue <= 0) return 0;
        float c = maxPenalty - Math.min(maxPenalty, errCount);
        float r = c / maxPenalty;
        int w = (int) (originValue * (1 + 2 * r * r));

        return w < 3000 ? (3000 - w) : 1;
    }

    @Override
    public JSONObject buildConnectParams(Context context, UserInfo userInfo, ServerInfo info, int idx) {
        JSONObject json = new JSONObject();
        // The endpoint is read first, so an idx out of range throws inside the try and the method
        // returns an empty object.
        try {
            ServerEndpoint endpoint = info.getEndpoints().get(idx);
            json.put("uid", userInfo.uid);
            json.put("token", userInfo.token);
            json.put("user_id", userInfo.userId);
            json.put("is_vip", String.valueOf(userInfo.isVip()));
            json.put("user_country", AppUtils.getUserCountry(context));

            json.put("host", info.host);
            json.put("protocal", endpoint.protocol);
            json.put("port", endpoint.port);

            json.put("isWifi", AppUtils.isWifi(context));
            json.put("version_name", AppUtils.getVersionName(context));
            json.put("channel_name", AppUtils.getMetaData(context, "UMENG_CHANNEL", "DEFAULT"));
            json.put("system_language", Locale.getDefault().toString());

        } catch (Throwable e) {
            e.printStackTrace();
        }

        return json;
    }

    @Override
    public List<ServerInfo> shuffleServers(List<ServerInfo> lst) {
        // Shuffles the given list in place and returns the same list, so it must be mutable; the
        // seed is the current millisecond.
        Collections.shuffle(lst, new Random(System.currentTimeMillis()));
        return lst;
    }

    @Override
    public boolean isValid(AccountState state) {
        long remaining = state.getRemainingTime();
        // Any remaining time makes the account valid regardless of its start time.
        if (remaining > 0) return true;

        // With no remaining time, a trial stays valid for 48 hours (172,800,000 when times are in
        // milliseconds) after its start time; a non-trial is valid only while its start time is
        // still ahead of the current time.
        if (state.isTrial()) {
            return state.getStartTime() + 48 * 3600000 > state.getCurrentTime();
        } else {
            return state.getStartTime() > state.getCurrentTime();
        }
    }

    @Override
    public boolean isExpired(AccountState state) {
        if (state.isTrial()) {
            return state.getStartTime() + 48 * 3600000 > state.getCurrentTime();
        } else {
            return state.getStartTime() > state.getCurrentTime();
        }
    }

    @Override
    public String getServersListPath() {
        return "/query/servers_list_opt/";
    }

    @Override
    public String getServerListFileName() {
        return "server_list_opt.json";
    }

    @Override
    public String getPingPath() {
        return "/service/ping/";
    }

    @Override
    public String getActivatePath() {
        return "/activate/";
    }

    @Override
    public String getStatusPath() {
        return "/v3/query/data/remains/";
    }

    @Override
    public String getConnRecordPath() {
        return "/service/conn_record/";
    }

    @Override
    public boolean isMtuTest() {
        return false;
    }

    @Override
    public boolean isSortEnabled() {
        return true;
    }

}
