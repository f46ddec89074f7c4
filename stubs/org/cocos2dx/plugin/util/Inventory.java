/* Stand-in for the Google Play in-app billing helper's Inventory (a billing service is not rebuilt). */
package org.cocos2dx.plugin.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
    private final Map<String, SkuDetails> skuMap = new LinkedHashMap<>();
    private final Map<String, Purchase> purchaseMap = new LinkedHashMap<>();

    void addSkuDetails(SkuDetails details) {
        skuMap.put(details.getSku(), details);
    }

    void addPurchase(Purchase purchase) {
        purchaseMap.put(purchase.getSku(), purchase);
    }

    public SkuDetails getSkuDetails(String sku) {
        return skuMap.get(sku);
    }

    public List<Purchase> getAllPurchases() {
        // Purchases come back in insertion order here, unlike the billing sample's HashMap-backed
        // inventory.
        return new ArrayList<>(purchaseMap.values());
    }

    public void erasePurchase(String sku) {
        purchaseMap.remove(sku);
    }
}
