/*
 * Wraps an already parsed catalogue object, whereas Play Billing's SkuDetails parses a JSON string
 * itself.
 */
package com.android.billingclient.api;

import org.json.JSONObject;

/**
 * Stand-in for Play Billing's product details: one catalogue entry.
 */
public class SkuDetails {
    private final JSONObject json;

    SkuDetails(JSONObject json) {
        this.json = json;
    }

    public String getSku() {
        return json.optString("sku");
    }

    public String getType() {
        return json.optString("type");
    }

    public String getPrice() {
        return json.optString("price");
    }

    public long getPriceAmountMicros() {
        return json.optLong("price_amount_micros");
    }

    public String getPriceCurrencyCode() {
        return json.optString("price_currency_code");
    }
}
