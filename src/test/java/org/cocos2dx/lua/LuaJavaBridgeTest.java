/*
 * Runs LuaJavaBridge.callPlatformFunc with JSON commands inside a Robolectric-built AppActivity
 * and checks the effects. Calls into Lua are read back from log lines under
 * Cocos2dxLuaJavaBridge.TAG. Toasts and dialogs are read after the main looper is idled. The role
 * id is read from a private static field of PlatformSDK.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Build;
import android.os.Looper;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Lua's platform calls and what Lua is handed back.
 */
@RunWith(RobolectricTestRunner.class)
public class LuaJavaBridgeTest {
    private AppActivity activity;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so each test begins with a
        // running AppActivity.
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    /**
     * Returns only the message text of each entry ShadowLog captured under the tag, in logging
     * order. It is package-private because ServiceBridgesTest imports it statically.
     */
    static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    private static List<String> luaCalls() {
        return logs(Cocos2dxLuaJavaBridge.TAG);
    }

    @Test
    public void messagesReachLuaOnceAListenerIsSet() {
        // With listener id 0, the relogin command is expected to log nothing for Lua.
        LuaJavaBridge.setPlatfromListener(0);
        LuaJavaBridge.callPlatformFunc("{\"func\":\"relogin\"}");
        assertTrue(luaCalls().isEmpty());

        // Once listener 7 is set, the same command is expected to give two Lua calls in order:
        // onInit with its fields joined by '|', then onChangeAccount|true.
        LuaJavaBridge.setPlatfromListener(7);
        LuaJavaBridge.callPlatformFunc("{\"func\":\"relogin\"}");
        // The expected line is built from Robolectric's Build values and YileUtil's id for this
        // activity, so it follows the emulated device rather than fixed text.
        String init = "function 7: onInit|official|1|official|" + Build.VERSION.RELEASE + "|" + Build.MANUFACTURER
                + "|" + YileUtil.getUUID(activity) + "|" + Build.MODEL + "|http://login.example/userlogin";
        assertEquals(init, luaCalls().get(0));
        assertEquals("function 7: onChangeAccount|true", luaCalls().get(1));
    }

    @Test
    public void alertShowsAToastAndShowExitAsksFirst() {
        // Idling the main looper runs any work queued for the UI thread before the toast text is
        // read.
        LuaJavaBridge.callPlatformFunc("{\"func\":\"alert\",\"msg\":\"low on gold\",\"time\":0}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("low on gold", ShadowToast.getTextOfLatestToast());

        // The dialog is read without idling, so showExit is expected to show it at once, titled
        // 退出游戏.
        LuaJavaBridge.callPlatformFunc("{\"func\":\"showExit\"}");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("退出游戏", shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void submitExtendDataKeepsTheRoleAndBadCallsAreHarmless() throws Exception {
        LuaJavaBridge.callPlatformFunc("{\"func\":\"submitExtendData\",\"subType\":\"1\",\"roleId\":\"r9\",\"roleName\":\"Lin\","
                + "\"roleLevel\":\"30\",\"zoneId\":\"2\",\"zoneName\":\"East\",\"roleGender\":\"f\",\"roleJob\":\"mage\",\"roleVip\":\"1\"}");
        // mRoleId is static, so it is read by reflection with a null receiver.
        Field roleId = PlatformSDK.class.getDeclaredField("mRoleId");
        roleId.setAccessible(true);
        assertEquals("r9", roleId.get(null));

        // A submitExtendData with only roleId, an alert without msg, text that is not JSON and
        // JSON without func must each pass without throwing. The stored role stays r9 and no toast
        // appears.
        LuaJavaBridge.callPlatformFunc("{\"func\":\"submitExtendData\",\"roleId\":\"r10\"}");
        LuaJavaBridge.callPlatformFunc("{\"func\":\"alert\"}");
        LuaJavaBridge.callPlatformFunc("not json");
        LuaJavaBridge.callPlatformFunc("{\"nofunc\":1}");
        assertEquals("r9", roleId.get(null));
        assertEquals(null, ShadowToast.getTextOfLatestToast());
    }
}
