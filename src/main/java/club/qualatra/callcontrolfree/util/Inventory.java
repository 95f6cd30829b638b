package club.qualatra.callcontrolfree.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The purchases the user owns, by sku.
 */
public class Inventory {
    private final Map<String, Purchase> purchases = new LinkedHashMap<>();

    Inventory() {
    }

    public boolean hasPurchase(String sku) {
        return purchases.containsKey(sku);
    }

    /** Returns the purchase of the sku, or null when it is not owned. */
    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }

    @Override
    public String toString() {
        return "Inventory" + purchases.values();
    }
}
