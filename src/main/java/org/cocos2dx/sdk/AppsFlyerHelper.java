/*
 * Sends one af_purchase event through the AppsFlyer SDK with the sku, price and currency, using
 * the context AppActivity stores in onCreate, so it needs that to have run first.
 */
package org.cocos2dx.sdk;

import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lua.AppActivity;

/**
 * Reports store purchases to AppsFlyer as its standard purchase event.
 */
public class AppsFlyerHelper {
    public static void trackPurchase(String sku, float price, String currency) {
        Map<String, Object> eventValues = new HashMap<>();
        eventValues.put("af_content_id", sku);
        eventValues.put("af_revenue", price);
        eventValues.put("af_currency", currency);
        AppsFlyerLib.getInstance().logEvent(AppActivity.context, "af_purchase", eventValues);
    }
}
