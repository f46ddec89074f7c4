/*
 * Connects Facebook login to Lua. Init registers one login callback on a CallbackManager and sets
 * up app event logging. loginToFacebook stores a success and a failure Lua handle, then either
 * reports an existing unexpired token at once or starts the login flow, whose result comes back
 * through onActivityResult and the registered callback. Every outcome calls one handle on the GL
 * thread and releases both. Init must run first, and the host activity must forward its results to
 * onActivityResult for the flow to finish.
 */
package org.cocos2dx.lua;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class FacebookHelper{

    private static final String TAG = "googole_sdk";
    /**
     * Appended after the user id in the string passed to the success handle.
     */
    private static final String APP_ID = "YOUR_APP_ID";
    public static FacebookHelper sInstance;
    public static CallbackManager callbackManager;
    /**
     * Handles for the pending login, replaced by each loginToFacebook call; a second call before
     * the first result makes both outcomes use the newer pair.
     */
    public static int mLuaSuccessCallback = 0;
    public static int mLuaLoginSuccessCallBack = 0;
    public static int mLuaLoginFailCallBack = 0;
    private static Activity mActivity;
    public static AppEventsLogger logger;

    public FacebookHelper(){

    }
    public static void Init(Activity activity){
        mActivity = activity;
        callbackManager = CallbackManager.Factory.create();

        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        Log.d("fbhelper" ,"LOGIN onSuccess");
                        // A fresh login reports userId-APP_ID, without the push id added on the
                        // already-logged-in path.
                        loginFBSuccess(loginResult.getAccessToken().getUserId() + "-" + APP_ID);
                    }

                    @Override
                    public void onCancel() {
                        Log.d("fbhelper" ,"LOGIN onCancel");
                        // Failure codes sent to Lua: 0 for no activity, 1 for cancelled, 2 for
                        // error.
                        loginFBFail("1");
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        Log.d("fbhelper" ,"LOGIN onError");
                        Log.d("fbhelper" ,exception.toString());
                        loginFBFail("2");
                    }
                });

        AppEventsLogger.activateApp(activity.getApplication());
        logger = AppEventsLogger.newLogger(activity.getApplicationContext());
    }

    public static boolean checkFacebookLogin(){
        AccessToken accessToken = AccessToken.getCurrentAccessToken();

        // True for any current token, expired or not; loginToFacebook also requires the token to
        // be unexpired.
        boolean isLoggedIn = accessToken != null;

        return isLoggedIn;
    }


    public static void logoutFromFacebook(){
        LoginManager.getInstance().logOut();
    }

    //登陆
    public static void loginToFacebook(int pLuaLoginSuccessCallBack ,int pLuaLoginFailCallBack){
        Log.d("fbhelper" ,"loginToFacebook");
        mLuaLoginSuccessCallBack = pLuaLoginSuccessCallBack;
        mLuaLoginFailCallBack = pLuaLoginFailCallBack;
        if (mActivity == null){
            Log.d("fbhelper" ,"loginToFacebook1");
            // Init has not run, so the failure handle gets code 0 and the flow stops.
            loginFBFail("0");
            return;
        }
        Log.d("fbhelper" ,"loginToFacebook2");
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        boolean isLoggedIn = accessToken != null && !accessToken.isExpired();

        if (isLoggedIn){
            Log.d("fbhelper" ,"loginToFacebook3");
            loginFBSuccess(accessToken.getUserId() + "-" + APP_ID +"-"+ShareHelper.PushID) ;
        }else{
            Log.d("fbhelper" ,"loginToFacebook4");
            // Only public_profile is requested; the result arrives later through the callback
            // registered in Init.
            LoginManager.getInstance().logInWithReadPermissions(mActivity, Arrays.asList("public_profile"));

        }


    }

    private static void loginFBSuccess(final String uid){
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxLuaJavaBridge.callLuaFunctionWithString(mLuaLoginSuccessCallBack, uid);
                Cocos2dxLuaJavaBridge.releaseLuaFunction(mLuaLoginSuccessCallBack);
                // Both handles are released after one is called, so neither can be called again
                // for this login.
                Cocos2dxLuaJavaBridge.releaseLuaFunction(mLuaLoginFailCallBack);
            }
        });
    }

    private static void loginFBFail(final String type){
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxLuaJavaBridge.callLuaFunctionWithString(mLuaLoginFailCallBack, type);
                Cocos2dxLuaJavaBridge.releaseLuaFunction(mLuaLoginSuccessCallBack);
                Cocos2dxLuaJavaBridge.releaseLuaFunction(mLuaLoginFailCallBack);
            }
        });
    }

    public static void onActivityResult(final int requestCode, final int resultCode, final Intent data){
        // Does nothing before Init has created the manager.
        if (callbackManager != null){
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

}
