/*
 * Checks that starting AppActivity connects its parts: the static instance, the Google Play
 * helper, DeviceInfo's battery receiver, and the channel, build version and app name that
 * DeviceInfo reports.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.content.Intent;

import org.cocos2dx.sdk.GooglePlayHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    @Test
    public void startCreatesAndJoinsEveryPart() {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();

        assertSame(activity, AppActivity.instance);
        assertNotNull(GooglePlayHelper.getsInstance());
        // The sticky broadcast reaches DeviceInfo's receiver only once the main looper runs, so
        // the looper is idled before the level is read.
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 57));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals(57, DeviceInfo.GetBatteryLevel());
        assertEquals("GOOGLE_PLAY", DeviceInfo.getChannelStr());
        assertEquals(1, DeviceInfo.getBuildVersion());
        assertEquals("Princess", DeviceInfo.getAppName());
    }
}
