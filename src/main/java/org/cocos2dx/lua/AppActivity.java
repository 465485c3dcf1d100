package org.cocos2dx.lua;

import android.os.Bundle;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.utils.ActivityUtils;

/**
 * The game's launcher activity: the engine's activity, joined to the Lua bridge.
 */
public class AppActivity extends Cocos2dxActivity {
    public static AppActivity instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set on every create, so a recreated activity replaces the older one here.
        instance = this;
        // Registered so that exitGame and restartApp can finish it.
        ActivityUtils.getInstance().addActivity(this);
        LuaJavaBridge.setContext(this);
    }
}
