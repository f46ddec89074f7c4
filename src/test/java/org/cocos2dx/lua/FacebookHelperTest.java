/*
 * Robolectric tests of Facebook login as Lua drives it. loginWithResult starts a login with
 * handles 11 and 12 and checks that nothing reaches Lua before the login screen answers. It then
 * feeds that answer back through the activity's result path. The current access token is cleared
 * before each test, so one test's login cannot skip another's login screen.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;

import java.util.Date;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FacebookHelperTest {
    @Rule
    public LuaOutput lua = new LuaOutput();
    private AppActivity activity;

    @Before
    public void start() {
        AccessToken.setCurrentAccessToken(null);
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    /** Logs in from Lua with ids 11 and 12, and hands the login screen's result back to the activity. */
    private void loginWithResult(int resultCode, Intent data) {
        int before = lua.text().length();
        FacebookHelper.loginToFacebook(11, 12);
        // The login screen is started for a result, so its outcome reaches FacebookHelper only
        // through the activity's onActivityResult.
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LoginManager.ACTION_LOGIN, login.intent.getAction());
        assertFalse(lua.text().substring(before).contains("called"));
        shadowOf(activity).receiveResult(login.intent, resultCode, data);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void successfulLoginGivesUserIdAndReleasesBoth() {
        // Success sends the user id joined to the app id with "-", then releases the success
        // handle and then the failure handle.
        loginWithResult(Activity.RESULT_OK, new Intent().putExtra(LoginManager.EXTRA_USER_ID, "u42"));
        assertTrue(lua.text().contains("Lua function 11 called with \"u42-YOUR_APP_ID\"\n"
                + "Lua function 11 released\nLua function 12 released"));
        assertTrue(FacebookHelper.checkFacebookLogin());
        FacebookHelper.logoutFromFacebook();
        assertFalse(FacebookHelper.checkFacebookLogin());
    }

    @Test
    public void failuresGiveTheirCodes() {
        // The failure codes are "1" for a cancelled screen, "2" for a result carrying an error,
        // and "0" when no activity is set.
        loginWithResult(Activity.RESULT_CANCELED, null);
        assertTrue(lua.text().contains("Lua function 12 called with \"1\""));
        loginWithResult(Activity.RESULT_OK, new Intent().putExtra(LoginManager.EXTRA_ERROR, "network"));
        assertTrue(lua.text().contains("Lua function 12 called with \"2\""));
        assertFalse(FacebookHelper.checkFacebookLogin());

        // With the static activity field cleared by reflection, the login cannot start and fails
        // with "0".
        ReflectionHelpers.setStaticField(FacebookHelper.class, "mActivity", null);
        FacebookHelper.loginToFacebook(13, 14);
        assertTrue(lua.text().contains("called with \"0\""));
    }

    @Test
    public void currentTokenSkipsTheLoginScreenUnlessExpired() {
        ShareHelper.PushID = "push1";
        // A token valid for another minute is used directly: the PushID is appended after the app
        // id, and no login screen starts.
        AccessToken.setCurrentAccessToken(new AccessToken("u7", new Date(System.currentTimeMillis() + 60000)));
        FacebookHelper.loginToFacebook(15, 16);
        assertTrue(lua.text().contains("Lua function 15 called with \"u7-YOUR_APP_ID-push1\""));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // An expired token falls back to the login screen, and nothing is reported to Lua yet.
        AccessToken.setCurrentAccessToken(new AccessToken("u7", new Date(System.currentTimeMillis() - 1000)));
        FacebookHelper.loginToFacebook(17, 18);
        assertEquals(LoginManager.REQUEST_CODE, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        assertFalse(lua.text().contains("Lua function 17 called"));
    }
}
