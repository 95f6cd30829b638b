package club.qualatra.callcontrolfree.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app purchase, read from the purchase data JSON the store gives.
 */
public class Purchase {
    private final String sku;
    private final String token;
    private final String developerPayload;

    /**
     * @param purchaseData the store's purchase data: JSON with productId,
     *                     purchaseToken and developerPayload
     */
    Purchase(String purchaseData) throws JSONException {
        JSONObject json = new JSONObject(purchaseData);
        sku = json.getString("productId");
        token = json.optString("purchaseToken");
        developerPayload = json.optString("developerPayload");
    }

    public String getSku() {
        return sku;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getToken() {
        return token;
    }

    @Override
    public String toString() {
        return "Purchase(sku: " + sku + ", token: " + token + ")";
    }
}
