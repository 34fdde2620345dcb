/*
 * Defines what the VPN library needs from a server backend: fetching and caching the server list,
 * building connect parameters, ordering and weighting servers, parsing user info, judging account
 * state, and supplying endpoint paths and feature flags. ServerApiFactory picks the implementation
 * from the configured app type.
 */
package co.mellevel.lib.helper;

import android.content.Context;

import co.mellevel.lib.model.AccountState;
import co.mellevel.lib.model.ServerInfo;
import co.mellevel.lib.model.UserInfo;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public interface ServerApi {

    JSONObject fetchServerList(Context context, String url, long uid);

    JSONObject buildConnectParams(Context context, UserInfo info, ServerInfo serverInfo, int idx);

    List<ServerInfo> shuffleServers(List<ServerInfo> serverList);

    UserInfo parseUserInfo(JSONObject json) throws JSONException;

    int calcWeight(int count, int originValue);

    boolean isValid(AccountState state);

    boolean isExpired(AccountState state);

    String getServerListFileName();

    String getServersListPath();

    String getPingPath();

    String getActivatePath();

    String getStatusPath();

    String getConnRecordPath();

    boolean isMtuTest();

    boolean isSortEnabled();
}
