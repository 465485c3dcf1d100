/*
 * Plain stand-in for the Cocos2d-x engine's activity (the game's host engine is not rebuilt here):
 * it keeps the running activity for getContext(), and with no GL renderer it runs GL-thread work
 * on the UI thread. See README.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {
    private static Cocos2dxActivity sContext;

    public static Context getContext() {
        return sContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;
    }

    public void runOnGLThread(Runnable runnable) {
        runOnUiThread(runnable);
    }
}
