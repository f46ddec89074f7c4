/*
 * Stand-in for the ONE store IAP SDK's PurchaseData (a billing service is not rebuilt): the fields of
 * the store's purchase JSON, filled by Gson.
 */
package com.onestore.iap.api;

public class PurchaseData {
    private String orderId;
    private String productId;
    private String developerPayload;

    PurchaseData(String productId, String developerPayload, String orderId) {
        this.productId = productId;
        this.developerPayload = developerPayload;
        this.orderId = orderId;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getProductId() {
        return productId;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    @Override
    public String toString() {
        return "PurchaseData{orderId=" + orderId + ", productId=" + productId + ", developerPayload=" + developerPayload + "}";
    }
}
