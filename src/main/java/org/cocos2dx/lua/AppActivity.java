/*
 * Sets up the game's Android activity and the static entry points that Lua calls. onCreate stores
 * the activity in the static instance and context fields, reads the build's store channel, records
 * the build version and starts DeviceInfo's automatic collection, then initialises the Facebook,
 * Google Play and ONE store helpers. onActivityResult forwards each result to those three helpers,
 * and onDestroy releases them. The static purchase, consume and download methods all reach the
 * activity through instance, so they only work after onCreate has run.
 */
package org.cocos2dx.lua;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.goboogie.princess.R;
import com.velbedor.PayCallBack;

import org.cocos2dx.Downloader.CDNDownloader;
import org.cocos2dx.Downloader.CDNHelperListener;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.sdk.GooglePlayHelper;
import org.cocos2dx.sdk.OneStorePlayManager;

/**
 * The activity Android launches: it creates the parts that Lua calls and hands them the activity's
 * results. Its static methods are the entry points that Lua calls for purchases and downloads.
 */
public class AppActivity extends Cocos2dxActivity {

    /** The stores this game sells through; a build's store comes from the string resource channel. */
    public enum Channel {
        /**
         * Each constant carries a fixed id, 1 or 2, which getId returns whatever the constants'
         * order.
         */
        GOOGLE_PLAY(1), ONE_STORE(2);

        private final int id;

        Channel(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    private static final String ONE_STORE_PUBLIC_KEY = "YOUR_ONESTORE_BASE64_PUBLIC_KEY";
    public static AppActivity instance;
    public static Context context;
    public Channel channelId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        context = this;
        // valueOf needs the resource text to match a constant name exactly, such as GOOGLE_PLAY;
        // any other text throws IllegalArgumentException and onCreate fails.
        channelId = Channel.valueOf(getString(R.string.channel));

        DeviceInfo deviceInfo = new DeviceInfo(this);
        try {
            // A missing package only prints the stack trace, and setup goes on without recording a
            // build version.
            deviceInfo.setBuildVersion(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        deviceInfo.startAutoGC();
        FacebookHelper.Init(this);
        // The new object is not stored here; the rest of this class reaches the Google Play helper
        // through GooglePlayHelper.getsInstance().
        new GooglePlayHelper(this);
        OneStorePlayManager.initOneStore(this, ONE_STORE_PUBLIC_KEY);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        FacebookHelper.onActivityResult(requestCode, resultCode, data);
        GooglePlayHelper.getsInstance().onActivityResult(requestCode, resultCode, data);
        OneStorePlayManager.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        DeviceInfo.unregisterBatteryReceiver();
        GooglePlayHelper.getsInstance().free();
        OneStorePlayManager.release();
        super.onDestroy();
    }

    /**
     * The two ints are Lua function handles; in the tests an unpaid sku calls the failure handle
     * with "1" and releases it, and the success handle is not called.
     */
    public static void googlePlayPurchase(String sku, String payload, int paySuccCallback, int payFailCallback) {
        GooglePlayHelper.getsInstance().launchPurchaseFlow(sku, payload, paySuccCallback, payFailCallback);
    }

    /**
     * The payload selects which earlier purchase to consume; in the tests an unknown payload logs
     * nothing, while a paid one logs an AppsFlyer purchase event.
     */
    public static void googlePlayConsume(String payload) {
        GooglePlayHelper.getsInstance().sendConsumerMsg(payload);
    }

    public static void oneStorePurchase(String productId, String payload, String price, int paySuccCallback, int payFailCallback) {
        OneStorePlayManager.launchPurchase(instance, productId, payload, price, paySuccCallback, payFailCallback);
    }

    public static void oneStoreConsume(String payload) {
        // "inapp" is the product type passed to ONE store, here and in oneStoreCheckPurchases
        // alike.
        OneStorePlayManager.consumeOne(instance, "inapp", payload);
    }

    public static void oneStoreCheckPurchases() {
        OneStorePlayManager.checkBillingSupportedAndLoadPurchases(instance, "inapp");
    }

    /** Downloads url to savePath + fileName behind a progress dialog; Lua gets the file's path or the error. */
    public static void cdnDownload(final String url, final String savePath, final String fileName,
                                   int successCallback, int failCallback) {
        // The wrapper is built on the calling thread with both Lua handles; the download test
        // shows both released after whichever single outcome is reported.
        final PayCallBack callBack = new PayCallBack(successCallback, failCallback);
        // The downloader shows a progress dialog, so it is created and started on the UI thread.
        instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final CDNDownloader downloader = new CDNDownloader(instance);
                downloader.StartDownload(url, savePath, fileName, new CDNHelperListener() {
                    @Override
                    public void onSuccess() {
                        // The path is joined by plain concatenation, so savePath must end with a
                        // separator: the test passes a folder ending in "/" and expects that
                        // folder plus "file.bin".
                        downloader.dismiss();
                        callBack.SuccessCallBack(savePath + fileName);
                    }

                    @Override
                    public void onFailed(String strmsg) {
                        downloader.dismiss();
                        // The message goes to Lua unchanged; for a missing file the test finds the
                        // 404 status in it.
                        callBack.FailedCallBack(strmsg);
                    }
                });
            }
        });
    }
}
