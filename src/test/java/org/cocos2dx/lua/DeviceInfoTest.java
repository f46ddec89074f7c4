/*
 * Robolectric tests of DeviceInfo's static calls that Lua makes, each run against a freshly
 * started AppActivity. Network and signal state are set through Robolectric shadows of the
 * connectivity, Wi-Fi and telephony services before DeviceInfo is asked. Dialogs are answered by
 * clicking their buttons, and the calls into Lua are read from the captured output. On Wi-Fi the
 * signal level comes from an RSSI that DeviceInfo polls, so wifiLevelAt waits for it. Off Wi-Fi it
 * comes from the cellular signal strength and is read with no wait.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Vibrator;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import java.util.Locale;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
    @Rule
    public LuaOutput lua = new LuaOutput();
    private AppActivity activity;
    private ConnectivityManager connectivity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private void setWifi(boolean connected) {
        // Only the Wi-Fi entry looked up by type changes; the active network is left as
        // Robolectric set it up until a test replaces it.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    private int wifiLevelAt(int rssi, int expected) throws InterruptedException {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setRssi(rssi);
        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(info);
        // DeviceInfo polls the RSSI once a second: wait for the level that the RSSI should give
        long end = System.currentTimeMillis() + 5000;
        // Returns the last level read even after a timeout, so a wrong level fails the caller's
        // assertEquals instead of hanging.
        while (DeviceInfo.GetSignalLevel() != expected && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        return DeviceInfo.GetSignalLevel();
    }

    private int cellLevelAt(int networkType, CellSignalStrengthGsm gsm, CellSignalStrengthLte lte) {
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setNetworkType(networkType);
        // SignalStrength takes one strength per radio type; only the GSM and LTE ones vary here,
        // and the network type set above selects which one counts.
        shadowOf(tm).setSignalStrength(new SignalStrength(new CellSignalStrengthCdma(), gsm,
                new CellSignalStrengthWcdma(), new CellSignalStrengthTdscdma(), lte, new CellSignalStrengthNr()));
        return DeviceInfo.GetSignalLevel();
    }

    @Test
    public void signalLevelOnWifiFollowsPolledRssi() throws InterruptedException {
        setWifi(true);
        // The levels asserted put the boundaries between -80 and -81 dBm (2 versus 1), with -70
        // dBm at level 3.
        assertEquals(3, wifiLevelAt(-70, 3));
        assertEquals(2, wifiLevelAt(-80, 2));
        assertEquals(1, wifiLevelAt(-81, 1));
    }

    @Test
    public void signalLevelOffWifiFollowsCellularUpdates() {
        setWifi(false);
        // The second LTE argument is RSRP: -85 gives level 3 and -100 gives level 1, with every
        // other value the same.
        assertEquals(3, cellLevelAt(TelephonyManager.NETWORK_TYPE_LTE, new CellSignalStrengthGsm(),
                new CellSignalStrengthLte(-60, -85, -10, 10, 10, 0)));
        assertEquals(1, cellLevelAt(TelephonyManager.NETWORK_TYPE_LTE, new CellSignalStrengthGsm(),
                new CellSignalStrengthLte(-60, -100, -10, 10, 10, 0)));
        // GSM: rssi -105 dBm is asu 4, level 2
        assertEquals(2, cellLevelAt(TelephonyManager.NETWORK_TYPE_GPRS, new CellSignalStrengthGsm(-105, 0, 0),
                new CellSignalStrengthLte()));
    }

    @Test
    public void networkStateIsNoneConnectedOrWifi() {
        // The states are 0 with no active network, 1 connected but not on Wi-Fi, and 2 on Wi-Fi.
        setWifi(false);
        assertEquals(1, DeviceInfo.IsNetworkAvailable());
        setWifi(true);
        assertEquals(2, DeviceInfo.IsNetworkAvailable());
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals(0, DeviceInfo.IsNetworkAvailable());
    }

    @Test
    public void machineCodeStaysTheSameAcrossCallsAndStarts() {
        String first = DeviceInfo.getMachineCode();
        assertEquals(first, DeviceInfo.getMachineCode());
        // A second start must give the same code, because it comes back from the saved preference;
        // 36 is the length of a UUID's text form.
        Robolectric.buildActivity(AppActivity.class).setup();
        assertEquals(first, DeviceInfo.getMachineCode());
        assertEquals(36, first.length());
    }

    @Test
    public void oneButtonDialogCallsLuaAndReleases() {
        // 7 is the Lua handle for the single button.
        DeviceInfo.showDialog1("Title", "Content", "OK", 7);
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Title", shadowOf(dialog).getTitle().toString());
        assertEquals("Content", shadowOf(dialog).getMessage().toString());
        // A second dialog shown before the first is answered keeps the first one's handle intact.
        DeviceInfo.showDialog1("Title3", "Content3", "OK", 10);
        ShadowLooper.idleMainLooper();
        // Clicking the first dialog after a second has opened must still call handle 7, not the
        // later 10.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(lua.text().contains("Lua function 7 called with \"\"\nLua function 7 released"));
    }

    @Test
    public void twoButtonDialogCallsPressedButtonAndReleasesBoth() {
        // Handles follow button order, 8 for Yes and 9 for No, and the No button sits in the
        // neutral slot.
        DeviceInfo.showDialog2("Title2", "Content2", "Yes", "No", 8, 9);
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        // Only the pressed button's handle is called, yet both handles are released.
        assertTrue(lua.text().contains("Lua function 9 called with \"\"\nLua function 8 released\nLua function 9 released"));
        assertTrue(!lua.text().contains("Lua function 8 called"));
    }

    @Test
    public void clipboardUrlAndVibration() {
        // copyString returns 1 at once; the test idles the main looper before reading the clip.
        assertEquals(1, DeviceInfo.copyString("copy me"));
        ShadowLooper.idleMainLooper();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("copy me", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        DeviceInfo.downloadNewVersion("https://example.com/new.apk");
        // downloadNewVersion opens the URL with an ACTION_VIEW intent instead of downloading
        // inside the app.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.com/new.apk", started.getDataString());

        DeviceInfo.Vibrate();
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void currentLanguageMapsChineseScripts() {
        // The default locale is shared by the whole JVM, so it is restored in finally to leave
        // other tests unaffected.
        Locale saved = Locale.getDefault();
        try {
            // Chinese for Taiwan maps to "tw", simplified-script Chinese to "zh", and Korean to
            // plain "ko".
            Locale.setDefault(Locale.TAIWAN);
            assertEquals("tw", DeviceInfo.getCurrentLanguage());
            Locale.setDefault(Locale.forLanguageTag("zh-Hans-CN"));
            assertEquals("zh", DeviceInfo.getCurrentLanguage());
            Locale.setDefault(Locale.KOREA);
            assertEquals("ko", DeviceInfo.getCurrentLanguage());
        } finally {
            Locale.setDefault(saved);
        }
    }

    @Test
    public void ipRegionGivesTheAddressCountry() {
        assertEquals("中国", DeviceInfo.getIpStr("202.96.209.5"));
        assertEquals("美国", DeviceInfo.getIpStr("8.8.8.8"));
        // An empty address gives "0" instead of a region name.
        assertEquals("0", DeviceInfo.getIpStr(""));
    }
}
