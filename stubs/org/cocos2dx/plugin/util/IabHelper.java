/*
 * Stand-in for the Google Play in-app billing helper (a billing service is not rebuilt). It answers
 * unpaid: setup succeeds, a purchase flow ends at once in a failure result, and the inventory holds no
 * purchases. Only a test's own call to addPaidPurchase records a paid purchase, which later flows and
 * queries then return and a consume removes. Listeners are called at once on the calling thread.
 */
package org.cocos2dx.plugin.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    private static final List<Purchase> sPaidPurchases = new ArrayList<>();
    private static final List<SkuDetails> sSkuDetails = new ArrayList<>();

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public IabHelper(Context ctx, String base64PublicKey) {
    }

    /** Records a paid purchase, as the store would after the player paid; for tests only. */
    public static synchronized void addPaidPurchase(String sku, String payload, long priceMicros, String currencyCode) {
        sPaidPurchases.add(new Purchase(sku, payload));
        sSkuDetails.add(new SkuDetails(sku, priceMicros, currencyCode));
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    public void queryInventoryAsync(boolean querySkuDetails, QueryInventoryFinishedListener listener) {
        queryInventoryAsync(querySkuDetails, null, null, listener);
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus,
                                    QueryInventoryFinishedListener listener) {
        // querySkuDetails and the extra SKU lists are ignored, so details of every recorded SKU
        // come back. The real helper fetches details only when querySkuDetails is true.
        Inventory inventory = new Inventory();
        synchronized (IabHelper.class) {
            for (Purchase purchase : sPaidPurchases) {
                inventory.addPurchase(purchase);
            }
            for (SkuDetails details : sSkuDetails) {
                inventory.addSkuDetails(details);
            }
        }
        listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
                                   String extraData) {
        Purchase paid = null;
        synchronized (IabHelper.class) {
            for (Purchase purchase : sPaidPurchases) {
                if (purchase.getSku().equals(sku) && purchase.getDeveloperPayload().equals(extraData)) {
                    paid = purchase;
                }
            }
        }
        if (paid == null) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "No payment for " + sku), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), paid);
        }
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        boolean consumed;
        synchronized (IabHelper.class) {
            consumed = sPaidPurchases.remove(purchase);
        }
        listener.onConsumeFinished(purchase, consumed
                ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku())
                : new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Item not owned: " + purchase.getSku()));
    }

    /** No purchase screen is started here, so no activity result is the helper's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void disposeWhenFinished() {
    }
}
