/*
 * Bridges in-app billing on Google Play to the Lua side of a Cocos2d-x game. The constructor
 * starts billing setup. Once setup succeeds it registers a purchase-update receiver and caches the
 * owned inventory. A purchase started by launchPurchaseFlow ends in a fresh inventory query, after
 * which consumeAll hands each owned purchase (JSON, signature and payload) to Lua; the actual
 * consume happens later, when sendConsumerMsg routes a payload through a background handler thread
 * to consumer. State is shared through static fields (activity, instance, Lua callback ids,
 * handler), so the constructor must run first; onActivityResult must be forwarded here, and free
 * releases everything.
 */
package org.cocos2dx.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.goboogie.princess.R;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lua.AppActivity;
import org.cocos2dx.lua.DeviceInfo;
import org.cocos2dx.plugin.util.IabBroadcastReceiver;
import org.cocos2dx.plugin.util.IabHelper;
import org.cocos2dx.plugin.util.IabResult;
import org.cocos2dx.plugin.util.Inventory;
import org.cocos2dx.plugin.util.Purchase;
import org.cocos2dx.plugin.util.SkuDetails;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the broadcast listener so the receiver registered after setup can call
 * receivedBroadcast when purchases change outside the app.
 */
public class GooglePlayHelper implements IabBroadcastReceiver.IabBroadcastListener {
    /**
     * Request code given to the helper when the purchase screen is launched; onActivityResult
     * passes results back to the helper so it can match them against this code.
     */
    private static final int RC_REQUEST = 10001;
    /**
     * Set by the constructor and read by the static handler, so messages sent before any instance
     * exists would fail.
     */
    private static GooglePlayHelper sInstance = null;

    private static Activity sActivity = null;
    private IabHelper mIabHelper;
    private IabBroadcastReceiver mBroadcastReceiver;

    /**
     * Created in registerConsumerHandler; message 1 consumes a purchase by payload, message 2
     * shows the billing-unavailable dialog.
     */
    private static Handler mConsumerHandler;
    public static String StoreUrl = "https://play.google.com/store/apps/details?id=com.goboogie.princess";

    /**
     * Lua function ids for the current purchase; 0 means no callback, and resultBackToLua ignores
     * 0.
     */
    private static int m_paySuccFunctionId = 0;
    private static int m_payFailFunctionId = 0;

    private static final String TAG = "googole_sdk";
    /**
     * Null until the first successful inventory query, then replaced wholesale by each later
     * query.
     */
    private Inventory mInventory;

    public GooglePlayHelper(Activity context) {
        sActivity = context;
        sInstance = this;
        String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
        mIabHelper = new IabHelper(context, base64EncodedPublicKey);

        // Setup is asynchronous, so receiver registration and the first inventory query happen
        // only inside this callback and only on success.
        mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");

                if (!result.isSuccess()) {
                    Log.e(TAG, "init google iab failure: " + result);
                    return;
                }
                // free() may have nulled the helper before setup reports back.
                if (mIabHelper == null) return;

                // Dynamically register for broadcast messages about updated purchases.
                mBroadcastReceiver = new IabBroadcastReceiver(GooglePlayHelper.this);
                IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                sActivity.registerReceiver(mBroadcastReceiver, broadcastFilter);

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                Log.d(TAG, "Setup successful. Querying inventory.");
                try {
                    // Passing true also fetches SKU details, which the consume listener later
                    // reads for the price.
                    mIabHelper.queryInventoryAsync(true, mGetInventoryListenerInActivity);
                } catch (Exception e) {
                    // The helper throws if another asynchronous operation is still running; the
                    // query is then skipped, not retried.
                    Log.e(TAG, "Error querying inventory. Another async operation in progress.");
                }
            }
        });
        // Runs right away, independent of setup, so the handler exists even if billing setup
        // fails.
        registerConsumerHandler();
    }

    @Override
    public void receivedBroadcast() {
        // Received a broadcast notification that the inventory of items has changed
        Log.d(TAG, "Received broadcast notification. Querying inventory.");
        try {
            // Only refreshes the cached inventory; the activity listener does not pass purchases
            // to Lua or consume them.
            mIabHelper.queryInventoryAsync(true, mGetInventoryListenerInActivity);
        } catch (Exception e) {
            Log.e(TAG, "Error querying inventory. Another async operation in progress.");
        }
    }

    // Listener that's called when we finish a purchase
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // Invoked by the helper once the purchase screen returns its result through
        // onActivityResult.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            // if we were disposed of in the meantime, quit.
            if (mIabHelper == null) return;

            // Failure reports "1" to the fail callback, which is then released; the success
            // callback id stays stored.
            if (result.isFailure()) {
                Log.d(TAG, "onIabPurchaseFinished: purchase failure");
                resultBackToLua(m_payFailFunctionId, "1");
                return;
            }

            try {
                Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

                List<String> additionalSkuList = new ArrayList<>();
                additionalSkuList.add(purchase.getSku());
                // Re-queries with the bought SKU listed so its SkuDetails (price, currency) are in
                // the inventory before consumption; mGetInventoryListenerInPurchase continues the
                // flow.
                mIabHelper.queryInventoryAsync(true, additionalSkuList, null, mGetInventoryListenerInPurchase);
            }catch(Exception e){
                e.printStackTrace();
            }


            Log.d(TAG, "Purchase successful.");
        }
    };

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGetInventoryListenerInActivity = new IabHelper.QueryInventoryFinishedListener() {
        // Used at setup and on broadcasts: it only caches the inventory, so purchases found here
        // reach Lua only after a later purchase flow calls consumeAll.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.(in activity)");

            // Have we been disposed of in the meantime? If so, quit.
            if (mIabHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                Log.e(TAG,"Failed to query inventory: " + result + "(in activity)");
                return;
            }

            Log.d(TAG, "Query inventory was successful.(in activity)");

            setInventory(inventory);
        }
    };

        // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGetInventoryListenerInPurchase = new IabHelper.QueryInventoryFinishedListener() {
        // Used after a successful purchase: it caches the new inventory and then delivers every
        // owned purchase to Lua.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.(in Purchase)");

            // Have we been disposed of in the meantime? If so, quit.
            if (mIabHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                Log.e(TAG,"Failed to query inventory: " + result + "(in Purchase)");
                return;
            }

            Log.d(TAG, "Query inventory was successful.(in Purchase)");

            setInventory(inventory);

            consumeAll();
        }
    };


    /**
     * Runs after consumeAsync from consumer; on success it reports the sale for tracking and drops
     * the purchase from the cache.
     */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            if(mIabHelper == null) return;
            if (result.isSuccess())
            {
                if(mInventory == null) return;
                // Price data is present only if the inventory query that filled mInventory fetched
                // details for this SKU.
                SkuDetails skuDetails = mInventory.getSkuDetails(purchase.getSku());
                Log.d(TAG, "mConsumeFinishedListener " + purchase.getSku() + " - " + skuDetails.getPriceCurrencyCode());
                // Converts micros to units, e.g. 990000 micros / 1000000 = 0.99 in the reported
                // currency.
                AppsFlyerHelper.trackPurchase( purchase.getSku(),(float) skuDetails.getPriceAmountMicros() / 1000000, skuDetails.getPriceCurrencyCode());
                // Removing it keeps consumeAll and getPurchaseByPayLoadString from returning an
                // already consumed purchase.
                mInventory.erasePurchase(purchase.getSku());
            }
            else{
                Log.d(TAG, "onConsumeFinished: on comsume error");
            }
        }
    };

    @SuppressLint("HandlerLeak")
    private static void registerConsumerHandler() {
        // The thread is started before its looper is taken, as the looper exists only once it
        // runs; nothing here ever quits it.
        HandlerThread thread=new HandlerThread("upxad");
        thread.start();
        mConsumerHandler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // msg.what selects the action; unknown codes are ignored.
                switch (msg.what){
                    case 1: {
                        String payLoadString = (String) msg.obj;
                        sInstance.consumer(payLoadString);
                        break;
                    }
                    case 2: {
                        sInstance.showMarketUnBillingDialog();
                        break;
                    }
                    default:
                        break;
                }

            }
        };
    }

    /**
     * Consumption runs on the handler thread, not on the caller's thread.
     */
    public void sendConsumerMsg(String payLoadString) {
        Message message = new Message();
        message.what = 1;
        message.obj = payLoadString;
        mConsumerHandler.sendMessage(message);
    }

    public void consumer(String payLoadString){
        Log.d(TAG, "consumer payLoadString: " + payLoadString);
        // Looks only in the cached inventory, so a payload whose purchase is not cached is logged
        // and dropped.
        Purchase purchase = getPurchaseByPayLoadString(payLoadString);

        if(purchase != null) {
            try {
                mIabHelper.consumeAsync(purchase, mConsumeFinishedListener);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            Log.d(TAG, "consumer: purchase is null");
        }
    }

    /**
     * Hands owned purchases to Lua but consumes nothing; each purchase stays owned until Lua calls
     * back through sendConsumerMsg with its payload.
     */
    public void consumeAll() {
        Log.d(TAG, "consumeAll");
        if(mInventory == null) return;
        List<Purchase> purchaseList = mInventory.getAllPurchases();
        for(final Purchase item : purchaseList) {
            JSONObject obj=new JSONObject();

            try {
                obj.put("OriginalJson", item.getOriginalJson());
                obj.put("Signature", item.getSignature());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.d(TAG, "consumeAll " + item.getDeveloperPayload());
            // Format is the JSON object, then "=V=", then the developer payload, e.g.
            // {"OriginalJson":"...","Signature":"..."}=V=abc.
            final String retstr = obj.toString() + "=V=" + item.getDeveloperPayload();
            // With no pending success callback the global Lua function is called on the GL thread;
            // otherwise the pending callback gets this item and is cleared, so in one loop only
            // the first purchase reaches it and later ones go to the global function.
            if (m_paySuccFunctionId == 0)
            {
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("g_krGpGetGoods", retstr);
                    }
                });
            }
            else
            {
                resultBackToLua(m_paySuccFunctionId, retstr);
                m_paySuccFunctionId = 0;
            }
        }
    }

    /**
     * Callback ids are stored before launching so the purchase listener can report to them.
     */
    public void launchPurchaseFlow(String item, String payLoadString, int paySuccCallback, int payFailCallback) {
        m_paySuccFunctionId = paySuccCallback;
        m_payFailFunctionId = payFailCallback;
        try {
            Log.i(TAG, "launchPurchaseFlow " + item + payLoadString + paySuccCallback + payFailCallback);
            mIabHelper.launchPurchaseFlow(sActivity, item, RC_REQUEST, mPurchaseFinishedListener, payLoadString);
        } catch (Exception e) {
            e.printStackTrace();
            // If launching throws, message 2 is queued so the billing-unavailable dialog is built
            // on the handler thread.
            Message message = new Message();
            message.what = 2;
            mConsumerHandler.sendMessage(message);
        }
    }

    /**
     * Offers two exits: OK opens this app's store page and exits the game, Cancel reports "1" to
     * the fail callback; the dialog cannot be dismissed any other way.
     */
    private void showMarketUnBillingDialog(){
        AlertDialog.Builder builder =new AlertDialog.Builder(sActivity) ;
        builder.setMessage(sActivity.getApplicationContext().getString(R.string.msg_google_market_un_billing));
        builder.setPositiveButton((sActivity.getApplicationContext().getString(R.string.text_button_ok)),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sInstance.launchAppDetail(sActivity.getPackageName(), "com.android.vending");
                        DeviceInfo.ExitGame();
                    }
                }
        );
        builder.setNegativeButton((sActivity.getApplicationContext().getString(R.string.text_button_cancel)),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        resultBackToLua(m_payFailFunctionId, "1");
                    }
                });
        builder.setCancelable(false).create().show();
    }

    private void launchAppDetail(String appPkg, String marketPkg) {
        try {
            // No package means no store page to open, so nothing happens.
            if (TextUtils.isEmpty(appPkg))
                return;

            Uri uri = Uri.parse("market://details?id=" + appPkg);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);

            // With no market package, any app able to handle the market URI may open it.
            if (!TextUtils.isEmpty(marketPkg))
                intent.setPackage(marketPkg);

            // Needed when the intent is started from outside an activity task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            sActivity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Linear scan returning the first purchase whose developer payload equals the argument; null
     * if no inventory is cached or none matches.
     */
    public Purchase getPurchaseByPayLoadString(String payLoadString){
        if(mInventory == null) {
            Log.d(TAG, "getPurchaseByPayLoadString: mInventory is null..");
            return null;
        }

        for(Purchase purchaseItem : mInventory.getAllPurchases()){
            Log.d(TAG, "getPurchaseByPayLoadString: mInventory is loop.." + purchaseItem.getDeveloperPayload());
            if(purchaseItem.getDeveloperPayload().equals(payLoadString)){
                Log.d(TAG, "getPurchaseByPayLoadString: mInventory is .." + purchaseItem.getDeveloperPayload());
                return purchaseItem;
            }
        }
        Log.d(TAG, "getPurchaseByPayLoadString: mInventory is null..");
        return null;
    }

    public void setInventory(Inventory inventory) {
        mInventory = inventory;
    }

    public static GooglePlayHelper getsInstance() {
        return sInstance;
    }

    public static Activity getsActivity() {
        return sActivity;
    }

    /**
     * Must be called from the activity's result callback so the helper can finish a purchase flow;
     * returns false once the helper has been freed.
     */
    public boolean onActivityResult(int requestCode, int responseCode, Intent data) {
        if(mIabHelper == null) return false;
        return mIabHelper.handleActivityResult(requestCode, responseCode, data);
    }

    /**
     * Unregisters the receiver, then disposes the helper once its current operation ends; nulling
     * the field makes every pending listener return early.
     */
    public void free() {
        if (mBroadcastReceiver != null) {
            try {
                sActivity.unregisterReceiver(mBroadcastReceiver);
            } catch (Exception e) {
                Log.e(TAG, "unregisterReceiver error");
            }
        }

        if (mIabHelper != null) {
            mIabHelper.disposeWhenFinished();
            mIabHelper = null;
        }
    }

    /**
     * The callback runs on the GL thread and is released right after, so each id can be invoked
     * through here only once; 0 is skipped.
     */
    public void resultBackToLua(final int functionId, final String result) {
        if (functionId == 0) return;

        AppActivity.instance.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxLuaJavaBridge.callLuaFunctionWithString(functionId, result);
                // release the Lua callback reference once it has been called
                Cocos2dxLuaJavaBridge.releaseLuaFunction(functionId);
            }
        });
    }

}
