package com.android.billingclient.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;

/**
 * Stand-in for Google Play Billing's client: no store can be reached here. It answers the store's
 * catalogue from its data file (catalogue.json beside it), answers every purchase unpaid (the
 * user cancelled), and owns no purchase unless a test's own call hands it one (holdPurchase);
 * a purchase of a SKU it holds is answered as bought.
 * Answers come on the main thread afterwards.
 */
public class BillingClient {
    public static final String CATALOGUE = "stubs/com/android/billingclient/api/catalogue.json";

    public static final class BillingResponse {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ERROR = 6;
    }

    private static final List<Purchase> held = new ArrayList<>();
    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * For tests only: the store then owns this purchase.
     */
    public static void holdPurchase(Purchase purchase) {
        held.add(purchase);
    }

    /**
     * For tests only: the store owns nothing again.
     */
    public static void releasePurchases() {
        held.clear();
    }

    public void querySkuDetailsAsync(String type, List<String> skus, final SkuDetailsResponseListener responseListener) {
        int code = BillingResponse.OK;
        final List<SkuDetails> details = new ArrayList<>();
        try {
            JSONArray catalogue = new JSONArray(new String(Files.readAllBytes(new File(CATALOGUE).toPath()), "UTF-8"));
            for (int i = 0; i < catalogue.length(); i++) {
                SkuDetails item = new SkuDetails(catalogue.getJSONObject(i));
                if (skus.contains(item.getSku()) && type.equals(item.getType())) details.add(item);
            }
        } catch (Exception e) {
            code = BillingResponse.ERROR;
        }
        final int responseCode = code;
        handler.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onSkuDetailsResponse(responseCode, details);
            }
        });
    }

    /**
     * Nothing can be paid here: the flow ends as if the user cancelled it, unless the store holds a
     * purchase of that SKU.
     */
    public void launchBillingFlow(Activity activity, final String sku, String type) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (Purchase purchase : held) {
                    if (purchase.getSku().equals(sku)) {
                        listener.onPurchasesUpdated(BillingResponse.OK, Collections.singletonList(purchase));
                        return;
                    }
                }
                listener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
            }
        });
    }

    public List<Purchase> queryPurchases(String type) {
        return new ArrayList<>(held);
    }
}
