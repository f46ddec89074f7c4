/* Stand-in for the ONE store IAP SDK's IapResult (a billing service is not rebuilt). */
package com.onestore.iap.api;

public enum IapResult {
    RESULT_USER_CANCELED(1, "Payment was not made"),
    RESULT_ITEM_NOT_OWNED(8, "Item is not owned");

    private final int code;
    private final String description;

    IapResult(int code, String description) {
        this.code = code;
        this.description = description;
    }

    @Override
    public String toString() {
        return name() + "(" + code + "): " + description;
    }
}
