/*
 * Checks that WXEntryActivity turns a result intent into one call to Lua and then finishes.
 * deliver starts the activity with extras for command, error code and code, then reads the latest
 * message logged under the Lua bridge's tag, which Robolectric's ShadowLog keeps. AppActivity is
 * started before each test.
 */
package com.lorvenix.sanrenchuanqi.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lua.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * WeChat sign-in and share results reach Lua's globals.
 */
@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

    @Before
    public void setUp() {
        // Starts AppActivity before any result is delivered.
        Robolectric.buildActivity(AppActivity.class).setup();
    }

    private static String deliver(int command, int errCode, String code) {
        Intent result = new Intent(RuntimeEnvironment.getApplication(), WXEntryActivity.class)
                .putExtra("wx_command_type", command).putExtra("wx_errcode", errCode).putExtra("wx_code", code);
        // setup runs the activity's creation with the result intent, which must end with the
        // activity finishing.
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, result).setup().get();
        assertTrue(entry.isFinishing());
        java.util.List<ShadowLog.LogItem> lua = ShadowLog.getLogsForTag(Cocos2dxLuaJavaBridge.TAG);
        // Null when nothing was logged for the tag, otherwise the most recent message.
        return lua.isEmpty() ? null : lua.get(lua.size() - 1).msg;
    }

    @Test
    public void signInHandsTheCodeAndKeysToLua() {
        // A successful sign-in sends the code, together with two configured values, to WxAuthInfo
        // as a Lua table literal.
        assertEquals("WxAuthInfo: {code = 'c0de' ,appid = 'wx0000000000000000',secret = 'wxsecret'}",
                deliver(ConstantsAPI.COMMAND_SENDAUTH, BaseResp.ErrCode.ERR_OK, "c0de"));
    }

    @Test
    public void cancelAndShareResultsReachTheirGlobals() {
        // A cancelled sign-in reaches WxAuthCancel with an empty argument.
        assertEquals("WxAuthCancel: ", deliver(ConstantsAPI.COMMAND_SENDAUTH, BaseResp.ErrCode.ERR_USER_CANCEL, null));
        // A share result passes the raw error code, -2 for this cancel.
        assertEquals("WxShareReward: -2", deliver(ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX, BaseResp.ErrCode.ERR_USER_CANCEL, null));
    }

    @Test
    public void otherSignInErrorsStaySilent() {
        // A sign-in error code of -4 logs nothing, so no Lua call is made.
        assertEquals(null, deliver(ConstantsAPI.COMMAND_SENDAUTH, -4, null));
    }
}
