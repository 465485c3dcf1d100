/*
 * Checks the device and configuration answers LuaJavaBridge gives Lua, with AppActivity started
 * before each test. Robolectric shadows supply connectivity, battery, telephony, screen qualifiers
 * and the build fingerprint. Config strings come from resources, a 36-character ID stays the same
 * across calls, and an unknown key gives an empty string. Network type, battery percent, pad, SIM,
 * operator and emulator answers follow whatever state each shadow is given.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Device and configuration queries Lua makes through LuaJavaBridge.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceQueriesTest {
    private AppActivity activity;

    @Before
    public void setUp() {
        // The activity is set up first, and the bridge's queries then read through it.
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    @Test
    public void configStringsComeFromTheResources() {
        assertEquals("official", LuaJavaBridge.getConfigString("platform_name"));
        assertEquals("official", LuaJavaBridge.getConfigString("platform_tag"));
        assertEquals("1", LuaJavaBridge.getConfigString("platform_id"));
        assertEquals("official", LuaJavaBridge.getConfigString("app_sku"));
        assertEquals("1.17.8", LuaJavaBridge.getConfigString("version"));
        assertEquals("1170", LuaJavaBridge.getConfigString("version_code"));
        assertEquals("Android", LuaJavaBridge.getConfigString("system_name"));
        String id = LuaJavaBridge.getConfigString("system_code");
        assertEquals(36, id.length());
        // The second call must return the same ID, so it is kept rather than made anew on each
        // call.
        assertEquals(id, LuaJavaBridge.getConfigString("system_code"));
        // The device size is two decimal numbers joined by a pipe.
        assertTrue(LuaJavaBridge.getConfigString("device_size").matches("\\d+\\|\\d+"));
        // Keys are case-sensitive: "Version" is unknown and gives "".
        assertEquals("", LuaJavaBridge.getConfigString("Version"));
    }

    @Test
    public void networkAndBatteryStates() {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network gives NET_WIFI and 1. The connected mobile network below gives
        // 0, so 1 here marks a Wi-Fi connection.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(YileUtil.NET_WIFI, LuaJavaBridge.getNetState());
        assertEquals(1, LuaJavaBridge.isNetworkConnected());
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(YileUtil.NET_MOBILE, LuaJavaBridge.getNetState());
        assertEquals(0, LuaJavaBridge.isNetworkConnected());
        // With no active network, the state is NET_NONE.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertEquals(YileUtil.NET_NONE, LuaJavaBridge.getNetState());

        // Before any battery broadcast, the state is 0.
        assertEquals(0, LuaJavaBridge.getBatteryState());
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 30).putExtra(BatteryManager.EXTRA_SCALE, 60));
        // Level 30 on scale 60 gives 50, the percentage.
        assertEquals(50, LuaJavaBridge.getBatteryState());

        assertTrue(LuaJavaBridge.getStatusBarHeight() > 0);
    }

    @Test
    public void uniqueIdJoinsImeiAndroidIdAddressAgentAndMac() {
        // Sets the Android ID that the unique ID carries as its second field.
        Settings.System.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1");
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setDeviceId("860000000000001");
        String mac = LuaJavaBridge.getMacAddress(activity);
        // The MAC is six upper-case hex pairs joined by colons, or empty, since the pattern ends
        // with an empty alternative.
        assertTrue(mac, mac.matches("([0-9A-F]{2}:){5}[0-9A-F]{2}|"));

        // The limit of -1 keeps empty fields, so the indexes hold even when the IMEI is blank.
        String[] parts = LuaJavaBridge.getUniqueID().split("\\|", -1);
        // Without READ_PHONE_STATE, the IMEI field is empty even though the shadow has a device
        // ID.
        assertEquals("", parts[0]);
        assertEquals("a1", parts[1]);
        assertTrue(parts[2].endsWith("Dalvik/2.1.0 (Linux; U; Android 15)"));
        assertEquals(mac, parts[3]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Once the permission is granted, the shadow's device ID leads the unique ID.
        assertTrue(LuaJavaBridge.getUniqueID().startsWith("860000000000001|a1|"));
    }

    @Test
    public void padSimOperatorAndEmulatorChecks() {
        assertFalse(LuaJavaBridge.checkIsPad());
        // The xlarge screen qualifier makes the check report a pad.
        RuntimeEnvironment.setQualifiers("xlarge");
        assertTrue(LuaJavaBridge.checkIsPad());

        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        // An absent SIM gives false, and a ready SIM gives true.
        assertFalse(LuaJavaBridge.hasSimCard());
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        assertTrue(LuaJavaBridge.hasSimCard());

        shadowOf(telephony).setNetworkOperator("46002");
        // The operator "46002" matches one entry of the pipe-separated list, giving 1, while
        // "46001" alone does not match and gives 0.
        assertEquals(1, LuaJavaBridge.getProvidersName("46000|46002"));
        assertEquals(0, LuaJavaBridge.getProvidersName("46001"));

        assertFalse(LuaJavaBridge.checkIsRunningInEmulator());
        ShadowBuild.setFingerprint("generic/sdk_gphone64/emu64:15/AE3A/1:userdebug/test-keys");
        // With this fingerprint the check reports an emulator, where the default test fingerprint
        // did not.
        assertTrue(LuaJavaBridge.checkIsRunningInEmulator());
    }
}
