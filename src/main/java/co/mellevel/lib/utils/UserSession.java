package co.mellevel.lib.utils;

import co.mellevel.lib.model.UserInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The activated user of this run, and the store's trial SKUs.
 */
public class UserSession {
    public static UserInfo userInfo;
    public static List<String> trialSkus = new ArrayList<>();

    public static boolean isLoggedIn() {
        return userInfo != null;
    }

    public static boolean isVip() {
        return userInfo != null && userInfo.isVip();
    }
}
