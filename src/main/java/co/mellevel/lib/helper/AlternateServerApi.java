/*
 * Variant of the default server API that fetches the server list with one POST request carrying a
 * JSON body, instead of a GET with query parameters, and reads user info leniently. A successful
 * response is cached to the inherited list file and the app version is recorded. An auth failure
 * empties the saved server list. It also supplies its own endpoint paths for listing, ping,
 * activation, status and connection reports.
 */
package co.mellevel.lib.helper;

import android.content.Context;
import android.text.TextUtils;

import co.mellevel.lib.model.AuthException;
import co.mellevel.lib.model.ServerInfo;
import co.mellevel.lib.model.UserInfo;
import co.mellevel.lib.net.HttpClient;
import co.mellevel.lib.stat.AppConfig;
import co.mellevel.lib.stat.EventTracker;
import co.mellevel.lib.utils.AppUtils;
import co.mellevel.lib.utils.EventLogger;
import co.mellevel.lib.utils.FileUtils;
import co.mellevel.lib.utils.ServerListManager;
import co.mellevel.lib.utils.StatusManager;
import co.mellevel.lib.utils.UserSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

public class AlternateServerApi extends DefaultServerApi {

    /**
     * The opt* getters never throw: a missing token or activated_at becomes an empty string and a
     * missing user_id becomes 0, while uid is left at its default.
     */
    @Override
    public UserInfo parseUserInfo(JSONObject json) {
        UserInfo userInfo = new UserInfo();
        userInfo.token = json.optString("token");
        userInfo.activatedAt = json.optString("activated_at");
        userInfo.userId = json.optInt("user_id");
        return userInfo;
    }

    /**
     * Makes a single attempt with no host switching, unlike the inherited retry loop. It returns
     * null on every failure, auth failure included, so callers cannot tell the two apart from the
     * return value.
     */
    @Override
    public JSONObject fetchServerList(Context context, String url, long time) {
        // Without user info no request is made and null is returned.
        if (null == UserSession.userInfo) {
            return null;
        }

        try {
            String nonce = String.valueOf(new Random().nextInt(10000000));

            String country = AppUtils.getCountryCode(context);
            // Only two-letter codes are sent; anything else, e.g. null or "USA", becomes
            // "default".
            if (country == null || country.length() != 2) {
                country = "default";
            }
            //拼接POST参数
            JSONObject params = new JSONObject();
            params.put("app_type", AppConfig.getInstance().getAppType());
            params.put("user_id", UserSession.userInfo == null ? "null" : UserSession.userInfo.userId);
            params.put("country", country);
            params.put("app_package_name", context.getPackageName());
            params.put("app_ver_code", String.valueOf(AppUtils.getVersionCode(context)));
            params.put("app_ver_name", AppUtils.getVersionName(context));
            params.put("nonce", nonce);

            //加密
            String encrypt = AppUtils.getAuthToken(context, nonce);
            // A token of "-" stops the request before anything is sent.
            if ("-".equals(encrypt)) return null;
            Map<String, String> headers = new HashMap<>();
            headers.put("X-Auth-Token", encrypt);
            headers.put("Accept-Encoding", "gzip");
            String result = HttpClient.getInstance().post(url, headers, params);
            if (TextUtils.isEmpty(result.trim())) return null;

            //解析返回 JSON
            JSONObject response = new JSONObject(result);

            //保存服务器列表
            FileUtils.writeString(AppUtils.getCacheFile(context, getServerListFileName()), response.toString(), "UTF-8");
            // Runs only after the cache write succeeds; if writing throws, the generic catch
            // returns null and the version stays unchanged.
            StatusManager.getInstance().updateVersion(AppUtils.getVersionCode(context));
            return response;
        } catch (AuthException e) {
            //特殊对待 AuthException：赋空值到本地数据
            EventLogger.logEvent(context, "vpn_2_get_server_list_error",
                    "reason", "Auth Exception", time);
            //保存服务器列表
            AppUtils.saveServerList(context, new ArrayList<ServerInfo>());
            // Empties the saved list and then returns null, whereas the parent's requestServers
            // returns an empty object here.
            return null;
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

    @Override
    public String getServersListPath() {
        return "/v1/servers/list/";
    }

    @Override
    public String getPingPath() {
        return "/v1/ping/";
    }

    @Override
    public String getActivatePath() {
        return "/v2/activate/";
    }

    @Override
    public String getStatusPath() {
        return "/v3/user/status/";
    }

    @Override
    public String getConnRecordPath() {
        return "/v1/reports/conn/";
    }

}
