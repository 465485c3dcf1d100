/*
 * Checks that LuaJavaBridge and TrackingSDK hand role info, push channel, alias and tags, proxy
 * requests and analytics events to their services. Each effect is seen through the log lines
 * written under that service's tag and read with LuaJavaBridgeTest.logs.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.cocos2dx.lua.LuaJavaBridgeTest.logs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The bridges from Lua to the protection, push, network-protection and analytics services.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceBridgesTest {

    @Before
    public void setUp() {
        // The activity is built only for its side effects; no reference to it is kept.
        Robolectric.buildActivity(AppActivity.class).setup();
    }

    @Test
    public void roleInfoAndPushSettingsReachTheirServices() {
        LuaJavaBridge.reportHTPUserInfo("r9", "Lin", "acc", "s2", "{}");
        assertEquals("role r9 Lin acc s2 {}", logs("HTProtect").get(0));

        // The current sequence is read first, so the check does not depend on earlier push calls.
        // The alias is expected to use sequence+1 and the tags sequence+2.
        int sequence = com.lorvenix.sanrenchuanqi.jpushapi.TagAliasOperatorHelper.sequence;
        LuaJavaBridge.JGSetChannel("official");
        // "vip,east,vip" holds vip twice. The logged set must show vip once, since indexOf equals
        // lastIndexOf, and must also hold east. Set order is not checked.
        LuaJavaBridge.JGSetAliasAndTags("player9", "vip,east,vip");
        List<String> push = logs("JPush");
        assertEquals("channel official", push.get(0));
        assertEquals("alias #" + (sequence + 1) + " player9", push.get(1));
        assertTrue(push.get(2).startsWith("tags #" + (sequence + 2) + " "));
        assertTrue(push.get(2).contains("vip") && push.get(2).contains("east"));
        assertEquals(push.get(2).indexOf("vip"), push.get(2).lastIndexOf("vip"));
    }

    @Test
    public void yunCengGivesAProxyPortOnlyAfterInit() {
        // Before YunCengInit, a proxy lookup must give an empty string, and an init with an empty
        // login domain must return false.
        assertEquals("", LuaJavaBridge.YunCengGetProxy("login.example", "10.0.0.1", "report.example", "10.0.0.2"));
        assertFalse(LuaJavaBridge.YunCengInit("", "report.example"));
        assertTrue(LuaJavaBridge.YunCengInit("login.example", "report.example"));
        // After init the port must be all digits and must differ for another login domain.
        String port = LuaJavaBridge.YunCengGetProxy("login.example", "10.0.0.1", "report.example", "10.0.0.2");
        assertTrue(port.matches("\\d+"));
        assertNotEquals(port, LuaJavaBridge.YunCengGetProxy("other.example", "10.0.0.1", "report.example", "10.0.0.2"));
    }

    @Test
    public void trackingEventsReachTheAnalyticsService() {
        // Each call is expected to log exactly one line, so events are indexed in call order. The
        // float 6f prints as 6.0.
        TrackingSDK.Register("acc1");
        TrackingSDK.Login("user1");
        TrackingSDK.CustomEvent("tutorial_done");
        TrackingSDK.PayOrder("o1", "CNY", 6f);
        TrackingSDK.Pay("o1", "wechat", "CNY", 6f);
        List<String> events = logs("Tracking");
        assertEquals("register acc1", events.get(0));
        assertEquals("login user1", events.get(1));
        assertEquals("event tutorial_done", events.get(2));
        assertEquals("order o1 CNY 6.0", events.get(3));
        assertEquals("payment o1 wechat CNY 6.0", events.get(4));
    }
}
