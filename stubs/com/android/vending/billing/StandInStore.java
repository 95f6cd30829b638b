/*
 * Stands in for the store app's in-app billing service (the binder the device's
 * store hands out for the intent com.android.vending.billing.InAppBillingService.BIND).
 * It owns nothing at start and refuses every purchase. Only a test's own call to
 * own(String) marks a sku owned; nothing in the app calls it, and no start,
 * setting or date does.
 */
package com.android.vending.billing;

import android.os.Bundle;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A store that owns nothing until a test marks a sku owned, and refuses every
 * purchase.
 */
public class StandInStore extends IInAppBillingService.Stub {
    private static final int RESULT_OK = 0;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    /** Purchase token of each owned sku. */
    private final Map<String, String> ownedTokens = new LinkedHashMap<>();
    private int tokenCount = 0;

    /**
     * Marks the sku owned, as if it had been bought. For tests only.
     */
    public synchronized void own(String sku) {
        tokenCount++;
        ownedTokens.put(sku, "stand-in-token-" + tokenCount);
    }

    /** Answers 0 (supported) for in-app items, 3 (billing unavailable) for any other type. */
    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    /** Lists the skus marked owned, with their purchase data JSON. */
    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
                                            String continuationToken) {
        ArrayList<String> items = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        for (Map.Entry<String, String> owned : ownedTokens.entrySet()) {
            Map<String, String> purchase = new HashMap<>();
            purchase.put("productId", owned.getKey());
            purchase.put("purchaseToken", owned.getValue());
            purchase.put("developerPayload", "");
            items.add(owned.getKey());
            data.add(new JSONObject(purchase).toString());
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", RESULT_OK);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        return bundle;
    }

    /** Removes the owned sku with this token: 0, or 8 (item not owned) when there is none. */
    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Map.Entry<String, String> owned : ownedTokens.entrySet()) {
            if (owned.getValue().equals(purchaseToken)) {
                ownedTokens.remove(owned.getKey());
                return RESULT_OK;
            }
        }
        return RESULT_ITEM_NOT_OWNED;
    }

    /** Refuses every purchase: 3 (billing unavailable) and no BUY_INTENT. */
    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                               String developerPayload) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
        return bundle;
    }
}
