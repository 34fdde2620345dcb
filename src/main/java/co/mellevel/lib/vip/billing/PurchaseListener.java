package co.mellevel.lib.vip.billing;

import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * Hears the purchases the store reports.
 */
public interface PurchaseListener {
    void onPurchasesUpdated(List<Purchase> purchases);
}
