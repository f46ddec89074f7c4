/*
 * Stand-in for the AppsFlyer SDK (ad attribution is not rebuilt): an in-app event is printed on
 * standard output instead of being sent.
 */
package com.appsflyer;

import android.content.Context;

import java.util.Map;

public class AppsFlyerLib {
    private static final AppsFlyerLib sInstance = new AppsFlyerLib();

    public static AppsFlyerLib getInstance() {
        return sInstance;
    }

    public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        System.out.println("AppsFlyer event " + eventName + " " + eventValues);
    }
}
