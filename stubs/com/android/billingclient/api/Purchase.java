/*
 * Takes plain fields, unlike Play Billing's Purchase, which parses purchase JSON plus a signature.
 */
package com.android.billingclient.api;

/**
 * Stand-in for Play Billing's purchase: what the store owns for the user.
 */
public class Purchase {
    private final String sku;
    private final String orderId;
    private final String purchaseToken;
    private final boolean autoRenewing;

    public Purchase(String sku, String orderId, String purchaseToken, boolean autoRenewing) {
        this.sku = sku;
        this.orderId = orderId;
        this.purchaseToken = purchaseToken;
        this.autoRenewing = autoRenewing;
    }

    public String getSku() {
        return sku;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public boolean isAutoRenewing() {
        return autoRenewing;
    }
}
