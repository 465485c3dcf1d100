/*
 * Checks that setting up AppActivity publishes it as the static instance and context. It also
 * checks that the Lua bridge then resolves a configuration string from resources, here the
 * platform name.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    @Test
    public void startJoinsTheLuaBridgeToTheActivity() {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        assertSame(activity, AppActivity.instance);
        assertSame(activity, AppActivity.getContext());
        assertEquals("official", LuaJavaBridge.getConfigString("platform_name"));
    }
}
