/*
 * Parses the purchase data JSON once, in the constructor, into fixed fields for the package name,
 * product id, developer payload and purchase token. The raw JSON and the item type are kept only
 * for toString. The signature argument is not stored or read.
 */
package com.Allabex.NativeMapStore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One Google Play purchase, read from the purchase data JSON that billing returns. The signature
 * that comes with it is checked by the servers that receive the receipt, not here.
 */
public class PlayStorePurchase {

    private final String itemType;
    private final String originalJson;

    private final String packageName;
    private final String sku;
    private final String developerPayload;
    private final String token;

    /**
     * @throws JSONException if the purchase data is not a JSON object
     */
    public PlayStorePurchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        this.itemType = itemType;
        this.originalJson = jsonPurchaseInfo;

        // Only input that is not a JSON object throws. The optString calls below return an empty
        // string for a missing key, so the getters never return null.
        JSONObject json = new JSONObject(jsonPurchaseInfo);
        packageName = json.optString("packageName");
        sku = json.optString("productId");
        developerPayload = json.optString("developerPayload");
        token = json.optString("purchaseToken");
    }

    public String getPackageName() {
        return packageName;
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
        return "PlayStorePurchase(type:" + itemType + "):" + originalJson;
    }
}
