/*
 * Stand-in for the Google Play in-app billing helper's Purchase (a billing service is not rebuilt).
 * There is no store key here, so the signature is empty.
 */
package org.cocos2dx.plugin.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private final String sku;
    private final String developerPayload;

    Purchase(String sku, String developerPayload) {
        this.sku = sku;
        this.developerPayload = developerPayload;
    }

    public String getSku() {
        return sku;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getOriginalJson() {
        try {
            // Only two fields appear here. The store's JSON also carries order id and purchase
            // token.
            return new JSONObject().put("productId", sku).put("developerPayload", developerPayload).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getSignature() {
        return "";
    }

    @Override
    public String toString() {
        return "PurchaseInfo:" + getOriginalJson();
    }
}
