/*
 * Robolectric tests of Google Play purchases driven through AppActivity's static Lua entry points.
 * Paid purchases are registered with IabHelper.addPaidPurchase before the purchase call. The
 * outcomes are read from the captured calls into Lua and the AppsFlyer events printed alongside
 * them.
 */
package org.cocos2dx.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import org.cocos2dx.lua.AppActivity;
import org.cocos2dx.lua.LuaOutput;
import org.cocos2dx.plugin.util.IabHelper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayHelperTest {
    @Rule
    public LuaOutput lua = new LuaOutput();

    /**
     * Builds the text Lua receives: a JSON object whose OriginalJson is escaped JSON text and
     * whose Signature is empty, followed by "=V=" and the payload.
     */
    private static String luaResult(String sku, String payload) {
        return "{\"OriginalJson\":\"{\\\"productId\\\":\\\"" + sku + "\\\",\\\"developerPayload\\\":\\\"" + payload
                + "\\\"}\",\"Signature\":\"\"}=V=" + payload;
    }

    @Test
    public void unpaidPurchaseGivesFailId() {
        Robolectric.buildActivity(AppActivity.class).setup();
        AppActivity.googlePlayPurchase("gem_100", "pay-1", 21, 22);
        // An unpaid sku fails with "1" and releases the failure handle; success handle 21 is never
        // called.
        assertTrue(lua.text().contains("Lua function 22 called with \"1\"\nLua function 22 released"));
        assertFalse(lua.text().contains("Lua function 21 called"));
    }

    @Test
    public void paidPurchaseIsReportedThenConsumedByPayload() throws InterruptedException {
        Robolectric.buildActivity(AppActivity.class).setup();
        // Prices are in micros: 4990000 is reported as revenue 4.99.
        IabHelper.addPaidPurchase("gem_200", "pay-2", 4990000, "USD");
        IabHelper.addPaidPurchase("gem_300", "pay-3", 9990000, "KRW");

        AppActivity.googlePlayPurchase("gem_200", "pay-2", 23, 24);
        assertTrue(lua.text().contains("Lua function 23 called with \"" + luaResult("gem_200", "pay-2") + "\""));
        // The other paid purchase, gem_300, goes to the Lua global g_krGpGetGoods in the same
        // result format.
        assertTrue(lua.text().contains("Lua global g_krGpGetGoods called with \"" + luaResult("gem_300", "pay-3") + "\""));

        // An unknown payload consumes nothing; pay-2's consume logs the event and removes the
        // purchase from the payload lookup.
        AppActivity.googlePlayConsume("unknown-payload");
        AppActivity.googlePlayConsume("pay-2");
        assertTrue(lua.await("AppsFlyer event", 5000));
        String event = lua.text().substring(lua.text().indexOf("AppsFlyer event"));
        assertTrue(event, event.contains("af_content_id=gem_200") && event.contains("af_revenue=4.99")
                && event.contains("af_currency=USD"));
        assertNull(GooglePlayHelper.getsInstance().getPurchaseByPayLoadString("pay-2"));

        AppActivity.googlePlayConsume("pay-3");
        assertTrue(lua.await("af_currency=KRW", 5000));
        // Splitting on the marker counts the events: two consumes of known payloads give exactly
        // two, so the unknown payload added none.
        assertEquals(2, lua.text().split("AppsFlyer event").length - 1);
    }

    @Test
    public void purchaseAfterFreeShowsMarketDialogWhoseCancelFails() throws InterruptedException {
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
        // After the activity is destroyed the helper is freed, and a purchase shows a market
        // dialog instead, whose Cancel fails with "1".
        controller.pause().stop().destroy();
        AppActivity.googlePlayPurchase("gem_100", "pay-4", 25, 26);
        long end = System.currentTimeMillis() + 5000;
        // The dialog does not appear at once, so the test polls with real sleeps for up to five
        // seconds.
        while (ShadowAlertDialog.getLatestAlertDialog() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Cancel", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(lua.await("Lua function 26 called with \"1\"", 5000));
    }
}
