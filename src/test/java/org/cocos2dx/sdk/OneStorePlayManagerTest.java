/*
 * Runs AppActivity's ONE store purchase calls under Robolectric and checks what the stubbed Lua
 * bridge, AppsFlyer and the Android log print. Each test first builds a fresh activity. Paid
 * purchases go into the stub PurchaseClient's static list, which persists across tests until
 * consumed.
 */
package org.cocos2dx.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.onestore.iap.api.PurchaseClient;

import org.cocos2dx.lua.AppActivity;
import org.cocos2dx.lua.LuaOutput;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class OneStorePlayManagerTest {
    @Rule
    public LuaOutput lua = new LuaOutput();
    private AppActivity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    /**
     * Counts how often text occurs in the captured output. The limit of -1 keeps trailing empty
     * pieces, so a match at the very end still counts: "aXbX" split on "X" gives three pieces,
     * which is 2 matches.
     */
    private int count(String text) {
        return lua.text().split(text, -1).length - 1;
    }

    @Test
    public void unpaidPurchaseGivesFailId() {
        // No paid purchase matches, so the stub flow ends in an error. Only the fail function 32
        // runs, with "1", and is then released.
        AppActivity.oneStorePurchase("p1", "op-1", "1100", 31, 32);
        assertTrue(lua.text().contains("Lua function 32 called with \"1\"\nLua function 32 released"));
        assertFalse(lua.text().contains("Lua function 31 called"));
    }

    @Test
    public void paidPurchaseIsTrackedReportedCheckedAndConsumedByPayload() {
        PurchaseClient.addPaidPurchase("p2", "op-2", "order-2");
        PurchaseClient.addPaidPurchase("p3", "op-3", "order-3");

        AppActivity.oneStorePurchase("p2", "op-2", "3300", 33, 34);
        assertTrue(lua.text().contains("AppsFlyer event af_purchase"));
        assertTrue(lua.text().contains("af_revenue=3300.0") && lua.text().contains("af_currency=KRW"));
        assertTrue(lua.text().contains("Lua function 33 called with \"op-2====p2====order-2\""));
        // Buying p2 also reports the other paid purchase, op-3, once through the global
        // g_krOneGetGoods.
        assertEquals(1, count("g_krOneGetGoods called with \"op-3====p3====order-3\""));

        AppActivity.oneStoreCheckPurchases();
        assertEquals(1, count("g_krOneGetGoods called with \"op-2====p2====order-2\""));
        assertEquals(2, count("g_krOneGetGoods called with \"op-3====p3====order-3\""));

        // Consuming op-3 removes it from the stub list, so the next check reports only op-2. That
        // raises op-2 to 2 while op-3 stays at 2.
        AppActivity.oneStoreConsume("op-3");
        AppActivity.oneStoreCheckPurchases();
        assertEquals(2, count("g_krOneGetGoods called with \"op-2====p2====order-2\""));
        assertEquals(2, count("g_krOneGetGoods called with \"op-3====p3====order-3\""));
        // Leaves the static paid list empty for the other tests.
        AppActivity.oneStoreConsume("op-2");
    }

    @Test
    public void activityResultWithPurchaseDataIsReadThroughGson() {
        Intent data = new Intent()
                .putExtra("purchaseData", "{\"orderId\":\"order-9\",\"productId\":\"p9\",\"developerPayload\":\"op-9\"}")
                .putExtra("purchaseSignature", "sig-9");
        // A result for request code 2001 should reach the ONE store handler. Its first log line
        // shows handlePurchaseData's answer and the parsed purchase, joined to the signature by
        // "===".
        shadowOf(activity).callOnActivityResult(2001, Activity.RESULT_OK, data);
        String log = ShadowLog.getLogsForTag("OneStorePlayManager").get(0).msg;
        assertEquals("onActivityResult handlePurchaseData true "
                + "PurchaseData{orderId=order-9, productId=p9, developerPayload=op-9}===sig-9", log);
    }
}
