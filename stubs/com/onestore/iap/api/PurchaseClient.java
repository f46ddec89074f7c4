/*
 * Stand-in for the ONE store IAP SDK's PurchaseClient (a billing service is not rebuilt). It answers
 * unpaid: connect and billing support succeed, a purchase flow ends at once in an error, and queries
 * return no purchases. Only a test's own call to addPaidPurchase records a paid purchase, which later
 * flows and queries then return and a consume removes. Listeners are called at once on the calling
 * thread.
 */
package com.onestore.iap.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class PurchaseClient {
    private static final List<PurchaseData> sPaidPurchases = new ArrayList<>();

    public interface ErrorListener {
        void onError(IapResult result);

        void onErrorRemoteException();

        void onErrorSecurityException();

        void onErrorNeedUpdateException();
    }

    public interface ServiceConnectionListener {
        void onConnected();

        void onDisconnected();

        void onErrorNeedUpdateException();
    }

    public interface BillingSupportedListener extends ErrorListener {
        void onSuccess();
    }

    public interface QueryPurchaseListener extends ErrorListener {
        void onSuccess(List<PurchaseData> purchaseDataList, String productType);
    }

    public interface ConsumeListener extends ErrorListener {
        void onSuccess(PurchaseData purchaseData);
    }

    public interface PurchaseFlowListener extends ErrorListener {
        void onSuccess(PurchaseData purchaseData);
    }

    public PurchaseClient(Context context, String base64PublicKey) {
    }

    /** Records a paid in-app purchase, as the store would after the player paid; for tests only. */
    public static synchronized void addPaidPurchase(String productId, String developerPayload, String orderId) {
        sPaidPurchases.add(new PurchaseData(productId, developerPayload, orderId));
    }

    public void connect(ServiceConnectionListener listener) {
        listener.onConnected();
    }

    public void terminate() {
    }

    public void isBillingSupportedAsync(int apiVersion, BillingSupportedListener listener) {
        listener.onSuccess();
    }

    public void queryPurchasesAsync(int apiVersion, String productType, QueryPurchaseListener listener) {
        List<PurchaseData> purchases = new ArrayList<>();
        synchronized (PurchaseClient.class) {
            if (IapEnum.ProductType.IN_APP.getType().equals(productType)) {
                purchases.addAll(sPaidPurchases);
            }
        }
        listener.onSuccess(purchases, productType);
    }

    public void consumeAsync(int apiVersion, PurchaseData purchaseData, ConsumeListener listener) {
        boolean consumed;
        synchronized (PurchaseClient.class) {
            consumed = sPaidPurchases.remove(purchaseData);
        }
        if (consumed) {
            listener.onSuccess(purchaseData);
        } else {
            listener.onError(IapResult.RESULT_ITEM_NOT_OWNED);
        }
    }

    public void launchPurchaseFlowAsync(int apiVersion, Activity activity, int requestCode, String productId,
                                        String productName, String productType, String developerPayload,
                                        String gameUserId, boolean promotionApplicable, PurchaseFlowListener listener) {
        PurchaseData paid = null;
        synchronized (PurchaseClient.class) {
            for (PurchaseData purchase : sPaidPurchases) {
                if (purchase.getProductId().equals(productId) && purchase.getDeveloperPayload().equals(developerPayload)) {
                    paid = purchase;
                }
            }
        }
        if (paid == null) {
            listener.onError(IapResult.RESULT_USER_CANCELED);
        } else {
            listener.onSuccess(paid);
        }
    }

    /** True when the result carries purchase data, as the store's payment screen sends it. */
    public boolean handlePurchaseData(Intent data) {
        // The SDK parses the result and answers the purchase flow's listener; this stub only
        // reports whether purchase data is present and calls no listener.
        return data != null && data.getStringExtra("purchaseData") != null;
    }

    public static void launchUpdateOrInstallFlow(Activity activity) {
        System.out.println("ONE store: update or install of the ONE store service asked (not here)");
    }
}
