/* Stand-in for the Facebook SDK's AppEventsLogger (a sign-in and analytics service is not rebuilt). */
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;

public class AppEventsLogger {
    public static void activateApp(Application application) {
        System.out.println("Facebook app events activated for " + application.getPackageName());
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }
}
