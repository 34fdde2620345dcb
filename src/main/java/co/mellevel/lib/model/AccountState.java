/*
 * Holds the user's VIP status as parsed by fromJson from the status answer, and is read-only after
 * that. Any missing flag reads as false and any missing time as 0. The sku is null and the current
 * time falls back to the device clock.
 */
package co.mellevel.lib.model;

import org.json.JSONObject;

/**
 * The user's VIP state as the status path reports it. Times are in ms; the remaining time is in
 * seconds.
 */
public class AccountState {
    private boolean vip;
    private boolean trial;
    private boolean autoRenew;
    private boolean subscribed;
    private String sku;
    private long startTime;
    private long expireTime;
    private long currentTime;
    private long remainingTime;

    public static AccountState fromJson(JSONObject json) {
        AccountState state = new AccountState();
        state.vip = json.optBoolean("is_vip");
        state.trial = json.optBoolean("is_trial");
        state.autoRenew = json.optBoolean("auto_renew");
        state.subscribed = json.optBoolean("is_subscribed");
        // Null, not an empty string, when the key is absent.
        state.sku = json.optString("sku", null);
        state.startTime = json.optLong("start_time");
        state.expireTime = json.optLong("expire_time");
        // Without a server time the device clock in ms is used, so comparisons against expireTime
        // then depend on the device clock.
        state.currentTime = json.optLong("current_time", System.currentTimeMillis());
        // Seconds, unlike the other times here, which are in ms; 0 when absent.
        state.remainingTime = json.optLong("remaining");
        return state;
    }

    public boolean isVip() {
        return vip;
    }

    public boolean isTrial() {
        return trial;
    }

    public boolean isAutoRenew() {
        return autoRenew;
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    public String getSku() {
        return sku;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public long getCurrentTime() {
        return currentTime;
    }

    public long getRemainingTime() {
        return remainingTime;
    }
}
