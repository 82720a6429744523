/*
 * Parses one sku details JSON entry into its product id and formatted price. A missing key gives
 * an empty string, not null.
 */
package com.Allabex.NativeMapStore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The details of one Google Play sku, read from one entry of the DETAILS_LIST that billing
 * returns for getSkuDetails.
 */
public class PlayStoreSkuDetails {

    private final String sku;
    private final String price;

    /**
     * @throws JSONException if the entry is not a JSON object
     */
    public PlayStoreSkuDetails(String jsonSkuDetails) throws JSONException {
        // Like PlayStorePurchase, only text that is not a JSON object throws here.
        JSONObject json = new JSONObject(jsonSkuDetails);
        sku = json.optString("productId");
        price = json.optString("price");
    }

    public String getSku() {
        return sku;
    }

    /** The formatted, localized price, such as "$4.99". */
    public String getPrice() {
        return price;
    }
}
