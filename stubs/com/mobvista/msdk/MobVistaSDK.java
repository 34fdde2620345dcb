package com.mobvista.msdk;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Mobvista's SDK: no ad network serves here, so its settings and start do nothing.
 */
public class MobVistaSDK {

    public void setUserPrivateInfoType(Context context, String key, int status) {
    }

    public Map<String, String> getMVConfigurationMap(String appId, String appKey) {
        Map<String, String> map = new HashMap<>();
        map.put("app_id", appId);
        map.put("app_key", appKey);
        return map;
    }

    public void init(Map<String, String> config, Context context) {
    }
}
